/*
 * Google API call that, once run against a client, casts it to SignInClientImpl and starts a
 * sign-in on its service, reporting through SignInStatusCallbacks bound to this call.
 */
package app.sesame;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;

final class StatusResultCall extends ApiResultOperation {
    StatusResultCall(GoogleApiClient apiClient) {
        super(apiClient);
    }

    @Override
    public final void doExecute(Api.Client anyClient) throws RemoteException {
        SignInClientImpl client = (SignInClientImpl) anyClient;
        client.getService().signIn(new SignInStatusCallbacks(this), client.getRequestOptions());
    }

    @Override
    public final Result createFailedResult(Status status) {
        // Status implements Result, so the failure status itself serves as the result.
        return status;
    }
}
