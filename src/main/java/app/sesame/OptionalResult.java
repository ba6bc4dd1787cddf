package app.sesame;

import com.google.android.gms.common.api.Result;

/**
 * A later result that may already be there.
 */
public abstract class OptionalResult<R extends Result> extends ResultSource<R> {
    public abstract boolean isDone();

    public abstract Integer getStatusCode();
}
