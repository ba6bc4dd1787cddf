package app.sesame;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

/**
 * A result that arrives later: it can be waited for, handed to a callback, or cancelled.
 */
public abstract class ResultSource<R extends Result> {
    /** Hears the status a result completes with. */
    public interface StatusCallback {
        void onResult(Status status);
    }

    /** Blocks until the result is there or the time runs out. */
    public abstract R await(long timeout, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback2<? super R> callback);

    public abstract void setStatusCallback(StatusCallback callback);

    public abstract void cancel();
}
