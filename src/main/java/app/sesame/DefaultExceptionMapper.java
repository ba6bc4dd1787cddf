package app.sesame;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * The mapper an API uses unless it is given one: a status with a resolution becomes a
 * ResolvableApiException, any other an ApiException.
 */
final class DefaultExceptionMapper implements ApiExceptionMapper {
    @Override
    public ApiException toApiException(Status status) {
        return ApiExceptionFactory.toApiException(status);
    }
}
