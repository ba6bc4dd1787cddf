/*
 * Runs a Callable on the Facebook SDK executor, stores its return value in a field, and releases a
 * one-count latch once the call has finished.
 */
package app.sesame;

import com.facebook.FacebookSdk;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public final class BlockingResult<T> {
    CountDownLatch latch = new CountDownLatch(1);
    T result;
    public BlockingResult(final Callable<T> task) {
        FacebookSdk.getExecutor().execute(
                new FutureTask<T>(new Callable<T>() {
                    private T callTask() throws Exception {
                        try {
                            result = task.call();
                        } finally {
                            // Counting down in finally releases any waiter even when the task
                            // throws, in which case result keeps its prior value.
                            latch.countDown();
                        }
                        return null;
                    }
                    @Override
                    public T call() throws Exception {
                        return callTask();
                    }
                }));
    }
}
