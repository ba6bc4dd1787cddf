// Stand-in for Google Play services' com.google.android.gms.common.api.internal.BasePendingResult (not
// served on Maven Central): a result set once, which can be awaited or handed to callbacks.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.sesame.ResultCallback2;
import app.sesame.ResultSource;

public abstract class BasePendingResult<R extends Result> extends ResultSource<R> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private final List<ResultSource.StatusCallback> statusListeners = new ArrayList<>();
    private ResultCallback2<? super R> resultCallback;
    private R result;
    private boolean canceled;

    public final boolean isReady() {
        return this.latch.getCount() == 0;
    }

    protected final void setResult(R result) {
        List<ResultSource.StatusCallback> listeners;
        ResultCallback2<? super R> callback;
        synchronized (this) {
            if (isReady() || this.canceled) {
                return;
            }
            this.result = result;
            this.latch.countDown();
            listeners = new ArrayList<>(this.statusListeners);
            this.statusListeners.clear();
            callback = this.resultCallback;
        }
        for (ResultSource.StatusCallback listener : listeners) {
            listener.onResult(result.getStatus());
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public final R await(long timeout, TimeUnit unit) {
        try {
            // A timeout or an interrupt throws IllegalStateException here; the public class
            // instead settles the result as a failure with a timeout or interrupted status and
            // returns it.
            if (!this.latch.await(timeout, unit)) {
                throw new IllegalStateException("Result not ready within " + timeout + " " + unit);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the result", e);
        }
        synchronized (this) {
            return this.result;
        }
    }

    public final void addStatusListener(ResultSource.StatusCallback listener) {
        Status status = null;
        synchronized (this) {
            if (isReady()) {
                status = this.result.getStatus();
            } else {
                this.statusListeners.add(listener);
            }
        }
        if (status != null) {
            listener.onResult(status);
        }
    }

    @Override
    public final void setResultCallback(ResultCallback2<? super R> callback) {
        R ready = null;
        synchronized (this) {
            if (isReady()) {
                ready = this.result;
            } else {
                this.resultCallback = callback;
            }
        }
        // A result that is already set reaches the callback at once, on the calling thread; the
        // public class posts it to its handler instead.
        if (ready != null) {
            callback.onResult(ready);
        }
    }

    @Override
    public final synchronized void cancel() {
        if (!isReady()) {
            this.canceled = true;
            this.resultCallback = null;
            this.statusListeners.clear();
        }
    }

    public final synchronized Integer getStatusCode() {
        return isReady() ? Integer.valueOf(this.result.getStatus().getStatusCode()) : null;
    }
}
