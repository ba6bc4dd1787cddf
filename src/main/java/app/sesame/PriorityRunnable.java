/*
 * Runnable wrapper that sets the running thread's priority to the stored value before it runs the
 * wrapped task.
 */
package app.sesame;

final class PriorityRunnable implements Runnable {
    private final Runnable delegate;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int i) {
        this.delegate = runnable;
        this.priority = i;
    }

    @Override
    public final void run() {
        // The priority applies to the thread that runs the task, not to the one that built the
        // wrapper.
        android.os.Process.setThreadPriority(this.priority);
        this.delegate.run();
    }
}
