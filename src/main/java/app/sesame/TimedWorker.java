/*
 * Runs posted tasks one at a time on a background HandlerThread that starts on demand and stops
 * after a quiet period. post starts the thread if needed and queues the task as message 1.
 * handleMessage runs that task and then schedules message 0 after idleTimeoutMs, which quits the
 * thread only if no task is waiting. runWithTimeout builds on post to block the caller until its
 * task finishes or the timeout passes. The lock object guards thread and handler across all these
 * paths.
 */
package app.sesame;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class TimedWorker implements Handler.Callback {
    public interface ResultCallback<T> {
        void onResult(T result);
    }

    private final String threadName;
    private final int threadPriority;
    final int idleTimeoutMs;
    final Object lock;
    private Handler handler;
    private HandlerThread thread;
    private Handler.Callback callback;
    private int users;

    public TimedWorker(String threadName) {
        this.lock = new Object();
        this.callback = this;
        this.threadName = threadName;
        this.threadPriority = 10;
        this.idleTimeoutMs = 10000;
        this.users = 0;
    }

    /**
     * Removing the pending idle message keeps the thread alive for new work. For example, a task
     * posted 4000 ms into the 10000 ms idle window cancels the stop, and the window restarts after
     * that task runs.
     */
    final void post(Runnable runnable) {
        synchronized (this.lock) {
            if (this.thread == null) {
                this.thread = new HandlerThread(this.threadName, this.threadPriority);
                this.thread.start();
                this.handler = new Handler(this.thread.getLooper(), this.callback);
                this.users++;
            }
            this.handler.removeMessages(0);
            this.handler.sendMessage(this.handler.obtainMessage(1, runnable));
        }
    }

    public final <T> T runWithTimeout(final Callable<T> callable, int timeoutMs) throws InterruptedException {
        final AtomicReference result = new AtomicReference();
        final AtomicBoolean pending = new AtomicBoolean(true);
        final ReentrantLock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();

        post(new Runnable() {
            public final void run() {
                try {
                    // If the callable throws, result stays null but pending is still cleared, so
                    // the caller gets null rather than a timeout.
                    result.set(callable.call());
                } catch (Exception e) {
                }
                lock.lock();
                try {
                    pending.set(false);
                    condition.signal();
                } finally {
                    lock.unlock();
                }
            }
        });
        // The task may finish before this thread takes the lock, so pending is checked first.
        // Signalling under the same lock means the wakeup cannot slip in between the check and the
        // await.
        lock.lock();
        try {
            if (!pending.get()) {
                T t = (T) result.get();
                return t;
            }
            // For example, 500 ms becomes 500,000,000 ns. awaitNanos returns the time left, and
            // once that reaches zero or less the loop ends in a timeout exception. An interrupt is
            // swallowed and the wait resumes with the previous remaining time.
            long remaining = TimeUnit.MILLISECONDS.toNanos((long) timeoutMs);
            do {
                try {
                    remaining = condition.awaitNanos(remaining);
                } catch (InterruptedException e) {
                }
                if (!pending.get()) {
                    T t = (T) result.get();
                    return t;
                }
            } while (remaining > 0);
            throw new InterruptedException("timeout");
        } finally {
            lock.unlock();
        }
    }

    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                // idle timeout: stop the thread unless new work has been queued
                synchronized (this.lock) {
                    if (!this.handler.hasMessages(1)) {
                        this.thread.quit();
                        this.thread = null;
                        this.handler = null;
                    }
                }
                return true;
            case 1:
                // run a posted task, then restart the idle timeout
                ((Runnable) message.obj).run();
                synchronized (this.lock) {
                    this.handler.removeMessages(0);
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(0), (long) this.idleTimeoutMs);
                }
                return true;
            default:
                return true;
        }
    }
}
