/*
 * Wraps a Play services Status in an exception, picking ResolvableApiException when the status has
 * a resolution so callers can act on it, and a plain ApiException otherwise.
 */
package app.sesame;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public final class ApiExceptionFactory {

    public static ApiException toApiException(Status status) {
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
