/*
 * Runs a Callable on whichever thread calls run, then delivers the result to a callback through
 * the given Handler, so the callback runs on that Handler's looper thread.
 */
package app.sesame;

import android.os.Handler;

import java.util.concurrent.Callable;

final class ResultPoster implements Runnable {

    final Callable callable;

    final TimedWorker.ResultCallback callback;

    final Handler handler;
    final TimedWorker worker;

    ResultPoster(TimedWorker timedWorker, Callable callable, Handler handler, TimedWorker.ResultCallback resultCallback) {
        this.worker = timedWorker;
        this.callable = callable;
        this.handler = handler;
        this.callback = resultCallback;
    }

    public final void run() {
        Object result = null;
        // A thrown exception is dropped and the callback still receives null, so null can mean
        // failure or a null result.
        try {
            result = this.callable.call();
        } catch (Exception e) {
        }
        final Object resultToPost = result;
        this.handler.post(new Runnable() {
            public final void run() {
                ResultPoster.this.callback.onResult(resultToPost);
            }
        });
    }
}
