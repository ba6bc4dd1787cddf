package app.sesame;

import android.os.StrictMode;

import java.util.concurrent.Callable;

/**
 * Runs a flag read with disk reads allowed on the calling thread; the thread's policy is
 * restored afterwards.
 */
public final class FlagTasks {
    private FlagTasks() {
    }

    public static <T> T run(Callable<T> callable) throws Exception {
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        try {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            return callable.call();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
