package app.sesame;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * The default mapping of a failed status to the exception a task fails with.
 */
final class MainThreadScheduler implements ApiExceptionMapper {
    @Override
    public final ApiException toApiException(Status status) {
        return ApiExceptionFactory.toApiException(status);
    }
}
