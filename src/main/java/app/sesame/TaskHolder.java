package app.sesame;

import java.util.LinkedList;

/**
 * The commands of one command task: the one running and those waiting, priority ones first.
 */
public final class TaskHolder {
    public final LinkedList<CommandTask> commandQueue = new LinkedList<>();
    public final LinkedList<CommandTask> priorityQueue = new LinkedList<>();
    CommandTask running;

    /**
     * The running command, or the one that runs next; null when there is none.
     */
    public synchronized CommandTask currentCommandTask() {
        if (running != null) {
            return running;
        }
        return priorityQueue.isEmpty() ? commandQueue.peek() : priorityQueue.peek();
    }

    synchronized CommandTask next() {
        running = priorityQueue.isEmpty() ? commandQueue.poll() : priorityQueue.poll();
        return running;
    }

    /**
     * One command: the type picks the command task that runs it (see CmdEngine), the target id
     * names that task. The command ends when complete is set; success tells how.
     */
    public abstract static class CommandTask {
        public final int type;
        public final int timeout;
        public final String targetId;
        public int code;
        public String commandName;
        public int commandId;
        public boolean success;
        public boolean complete;

        public CommandTask(int type, int timeout, String targetId) {
            this.type = type;
            this.timeout = timeout;
            this.targetId = targetId;
        }

        /**
         * Starts the command; false ends it as failed.
         */
        public abstract boolean execute();

        public abstract void onUpdate(Procedure.ProcedureEvent event);

        /**
         * True keeps waiting for the command for another timeout.
         */
        public boolean onTimeout() {
            return false;
        }

        public void onComplete() {
        }
    }
}
