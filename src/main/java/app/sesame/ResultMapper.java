/*
 * Converts one Result type into a ResultSource of another; resolveStatus returns its status
 * unchanged.
 */
package app.sesame;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class ResultMapper<R extends Result, S extends Result> {
    public abstract ResultSource<S> convert(R r);

    public final Status resolveStatus(Status status) {
        return status;
    }
}
