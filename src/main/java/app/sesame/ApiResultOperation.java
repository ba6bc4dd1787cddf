/*
 * Binds a sign-in API operation to a GoogleApiClient, and narrows each delivered result to the
 * result type R before storing it.
 */
package app.sesame;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

abstract class ApiResultOperation<R extends Result> extends BaseApiOperation {

    public ApiResultOperation(final GoogleApiClient googleApiClient) {
        super(AuthApis.SIGN_IN_API, googleApiClient);
    }

    @Override
    public final void deliverResult(final Object result) {
        super.setResult((R) result);
    }
}
