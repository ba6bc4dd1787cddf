package app.sesame;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared thread pool (up to 4 threads) for "GAC_Transform" work
 */
public final class TransformExecutor {
    // keep-alive time of idle threads
    private static final long TIMEOUT_IN_SECONDS = 60L;
    private static final NamedThreadFactory THREAD_FACTORY = new NamedThreadFactory("GAC_Transform");
    /**
     * Core size 0 with an unbounded queue means at most one thread is created; further tasks wait
     * in the queue rather than growing the pool to 4.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(0, 4, TIMEOUT_IN_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY);

    public static ExecutorService getExecutor() {
        return executor;
    }

}
