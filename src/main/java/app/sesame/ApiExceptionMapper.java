/*
 * Declares one conversion from a Play services Status into an ApiException.
 */
package app.sesame;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public interface ApiExceptionMapper {
    ApiException toApiException(Status status);
}
