/*
 * Executor that posts each command to a Handler on the given looper, so commands run on that
 * looper's thread in the order they were posted.
 */
package app.sesame;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    private final Handler mainHandler;

    public MainThreadExecutor(Looper mainLooper) {
        mainHandler = new Handler(mainLooper);
    }

    @Override
    public final void execute(Runnable command) {
        // Returns at once; the command runs later on the looper thread.
        mainHandler.post(command);
    }
}
