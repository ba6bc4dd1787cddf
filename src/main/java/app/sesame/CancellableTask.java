/*
 * Abstract task with done and cancelled flags. Both cancel and abort set the cancelled flag and
 * then call the subclass's onAbort hook, while markDone only sets done.
 */
package app.sesame;

public abstract class CancellableTask {

    private boolean done;
    private boolean cancelled;

    public abstract void onAbort();

    public abstract void onRun();

    public boolean isDone() {
        return done;
    }

    public void markDone() {
        done = true;
    }

    public void cancel() {
        abort();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void abort() {
        cancelled = true;
        onAbort();
    }
}
