/*
 * Task executor that runs disk work on a fixed pool of two threads. It posts main-thread work
 * through a Handler that is created only on first use.
 */
package app.sesame;

import android.arch.core.executor.TaskExecutor;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutors extends TaskExecutor {
    private final Object lock;
    private ExecutorService diskIO;
    private volatile Handler mainHandler;

    public AppExecutors() {
        this.diskIO = Executors.newFixedThreadPool(2);
        this.lock = new Object();
    }

    @Override
    public final void executeOnDiskIO(Runnable command) {
        this.diskIO.execute(command);
    }

    @Override
    public final void postToMainThread(Runnable command) {
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second null check inside the lock stops two racing threads from each creating a Handler.
        if (this.mainHandler == null) {
            synchronized (this.lock) {
                if (this.mainHandler == null) {
                    this.mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        this.mainHandler.post(command);
    }

    @Override
    public final boolean isMainThread() {
        // True only when the calling thread is the thread of the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
