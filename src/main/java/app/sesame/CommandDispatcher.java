/*
 * Runs queued procedures one at a time on a worker loop, where each procedure is a list of steps
 * that a handler starts and event-bus messages report on. submitProcedure adds a context to the
 * pending queue and wakes the worker. The worker peeks at the head, runs doProcedure on it with
 * busy set, then removes it. Each step waits on its context object until the step is marked done
 * or its timeout runs out, and onMessageEvent wakes that wait when an event arrives. The worker
 * loops only while state is 1, steps advance only while running is true, and cancelProcedure and
 * trimQueue edit the queue under the same lock.
 */
package app.sesame;

import java.util.LinkedList;
import java.util.Queue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class CommandDispatcher {
    /**
     * The worker loop and submitProcedure act only while this is 1; any other value ends the loop
     * after its current pass and makes submissions be dropped.
     */
    public int state = 0;
    /**
     * Checked in each wait loop and between steps: once false, a step stops waiting, and
     * doProcedure returns after that step's outcome is handled.
     */
    public boolean running;
    /**
     * True only while the worker is inside doProcedure; onMessageEvent, cancelProcedure and
     * trimQueue touch the queue head only when this is set.
     */
    boolean busy = false;
    public Thread workerThread;

    public static CommandDispatcher instance;

    /**
     * The head of this queue is the procedure running now, and the queue also serves as the
     * monitor the worker waits on for new submissions.
     */
    Queue<Procedure.ProcedureContext> pending = new LinkedList<>();

    /**
     * Index of the step in progress, read by onMessageEvent so the handler learns which step an
     * event or failure belongs to.
     */
    private int currentStep;

    /**
     * Body of the worker thread; it returns at once unless state is already 1 when it starts.
     */
    public class ProcedureWorker implements Runnable {
        private CommandDispatcher owner = CommandDispatcher.this;

        @Override
        public void run() {
            while (owner.state == 1) {
                Procedure.ProcedureContext context;
                synchronized (owner.pending) {
                    // Peeks rather than polls so the running context stays at the head, where
                    // onMessageEvent, cancelProcedure and trimQueue find it.
                    context = owner.pending.peek();
                }
                if (context == null) {
                    try {
                        synchronized (owner.pending) {
                            // Emptiness is checked again under the lock so a notify sent between
                            // the peek and this wait is not missed.
                            if (owner.pending.isEmpty()) owner.pending.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only logs; the loop then checks state again and peeks once
                        // more.
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug("ProcedureEngine", new StringBuilder("run[+], pending procedures[")
                            .append(owner.pending.size())
                            .append("]").toString());
                    owner.busy = true;
                    owner.doProcedure(context);
                    owner.busy = false;
                    // Removed only after the run. If the queue was cleared meanwhile, nothing is
                    // removed.
                    synchronized (owner.pending) {
                        if (owner.pending.peek() == context) {
                            owner.pending.poll();
                        }
                    }
                    Logger.debug("ProcedureEngine", new StringBuilder("run[-], pending procedures[")
                            .append(owner.pending.size())
                            .append("]").toString());
                }
            }
        }
    }

    /**
     * Steps run in order. A step that ends without success and is not optional calls onFail and
     * ends the procedure, and onSuccess follows the last step. Example: with three steps where
     * step 1 is optional and times out, steps 0, 1 and 2 all run and onSuccess is called after
     * step 2.
     */
    public final void doProcedure(Procedure.ProcedureContext context) {
        ProcedureRecord record = ProcedureRecord.find(context.key);
        ProcedureHandler handler = record.handler;
        int procedureCount = record.handler.getProcedures().length;

        Logger.debug("ProcedureEngine", new StringBuilder("doProcedure[+], ")
                .append(record.tag).append("[executing][")
                .append(procedureCount).append(" steps]").toString());
        // Sum of the measured wait of every step, used only in the final log lines.
        long totalTime = 0;
        for (int stepIndex = 0; stepIndex < procedureCount; stepIndex++) {
            Procedure.ProcedureStep step = record.handler.getProcedures()[stepIndex];
            // Starting at 0 and decremented before the first wait, this count allows exactly one
            // attempt per step.
            int retries = 0;
            boolean completed = false;
            // Timeout in milliseconds, used both as the bound of each wait and as the limit on
            // elapsed time.
            int timeout = record.handler.getProcedures()[stepIndex].timeout;

            // Reset for each step so no flags carry over from the previous step. skipped starts as
            // the step's optional flag, so an optional step that ends without success does not
            // fail the procedure.
            context.skipped = step.optional;
            context.done = context.success = false;

            while (running && retries >= 0) {
                currentStep = stepIndex;
                Logger.debug("ProcedureEngine", new StringBuilder("doProcedure[+], ")
                        .append(record.tag).append("[").append(currentStep)
                        .append("], ").append(step.name).append("[executing]").toString());
                // The handler is told the step started before timing begins, so its own work
                // counts toward the timeout.
                handler.onStepStarted(currentStep, context);
                long startTime = System.currentTimeMillis();
                long elapsed = 0;
                retries--;
                // Wait until the step is marked completed or its timeout runs out
                while (running && !completed && elapsed < timeout) {
                    // done is read before each wait, so a step marked done during onStepStarted
                    // completes without waiting.
                    completed = context.done;
                    if (!completed) {
                        synchronized(context) {
                            try {
                                // The notify in onMessageEvent can end this wait early; if done is
                                // still false, the loop waits again with the full timeout.
                                // Example: timeout 1000 and a wakeup at 900 ms without done allow
                                // up to about 1900 ms in total.
                                context.wait(timeout);
                            } catch (Exception e) {
                                // Any exception from wait, including an interrupt, counts as
                                // completion; success keeps whatever value it already had.
                                completed = true;
                                Logger.debug("ProcedureEngine", new StringBuilder("doProcedure[+], exception: ")
                                        .append(e).append(", complete procedure...").toString());
                            }
                        }
                    }
                    elapsed = System.currentTimeMillis() - startTime;
                }
                totalTime += elapsed;
                if (completed) {
                    Logger.debug("ProcedureEngine", new StringBuilder("doProcedure[+], ")
                            .append(record.tag).append("[").append(currentStep)
                            .append("], ").append(step.name).append("[completed][")
                            .append(elapsed).append(" ms]").toString());
                    break;
                }
                Logger.debug("ProcedureEngine", new StringBuilder("doProcedure[+], ")
                        .append(record.tag).append("[").append(currentStep)
                        .append("], ").append(step.name).append("[timeout][")
                        .append(elapsed).append(" ms]").toString());
            }
            // A step that timed out or completed with success still false fails the whole
            // procedure unless it is optional.
            if (!context.success && !context.skipped) {
                handler.onFail(currentStep, context);
                Logger.error("ProcedureEngine", new StringBuilder("doProcedure[-], ")
                        .append(record.tag).append("[failed][")
                        .append(totalTime).append(" ms]").toString());
                return;
            }
            // currentStep equals stepIndex here, so onSuccess runs after the last step whether
            // that step succeeded or was skipped.
            if (currentStep == procedureCount - 1) {
                handler.onSuccess(context);
                Logger.info("ProcedureEngine", new StringBuilder("doProcedure[-], ")
                        .append(record.tag).append("[success][")
                        .append(totalTime).append(" ms]").toString());
            }
            // A stop takes effect between steps, and the remaining steps are not started.
            if (!running) {
                return;
            }
        }
    }

    /**
     * Runs on an event-bus background thread. The notify comes before onStepCompleted, and the
     * woken worker cannot return from wait until this block releases the context's lock, so it
     * sees whatever flags the handler set. If the handler throws, onFail is called for the current
     * step.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public final void onMessageEvent(Procedure.ProcedureEvent event) {
        // Events that arrive while no procedure is running are dropped.
        if (busy) {
            Procedure.ProcedureContext context;
            synchronized (pending) {
                context = pending.peek();
            }
            if (context != null) {
                synchronized (context) {
                    try {
                        context.notify();
                        ProcedureRecord record = ProcedureRecord.find(context.key);
                        record.handler.onStepCompleted(currentStep, context, event);
                    } catch (Exception e) {
                        Logger.error("ProcedureEngine", "onMessageEvent[-], exception: " + e);
                        ProcedureRecord record = ProcedureRecord.find(context.key);
                        record.handler.onFail(currentStep, context);
                    }
                }
            }
        }
    }

    /**
     * Contexts submitted while state is not 1 are discarded without notice; the notify wakes the
     * worker if it is waiting on an empty queue.
     */
    public final void submitProcedure(Procedure.ProcedureContext context) {
        if (state == 1) {
            Logger.verbose("ProcedureEngine", new StringBuilder("submitProcedure[+], procedure[")
                    .append(context.key).append("]").toString());
            synchronized (pending) {
                pending.add(context);
                pending.notify();
            }
        }
    }

    /**
     * Marks the running head done with success false, then drops every queued context. The worker
     * is not notified, so it sees done only when its current wait ends, and that step then fails
     * unless it is optional. Because the head is gone, the worker's removal after the run finds no
     * matching head.
     */
    public final void cancelProcedure() {
        synchronized (pending) {
            Procedure.ProcedureContext context = pending.peek();
            if (busy && context != null) {
                synchronized (context) {
                    context.success = false;
                    context.done = true;
                }
            }
            pending.clear();
        }
    }

    /**
     * Keeps only the running head and drops everything queued after it; when no procedure is
     * running, the queue is left unchanged.
     */
    public final void trimQueue() {
        synchronized (pending) {
            Procedure.ProcedureContext context = pending.peek();
            if (busy && context != null) {
                pending.clear();
                pending.add(context);
            }
        }
    }
}
