package app.sesame;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Calls the sign-in service and returns the result as a Status.
 */
final class StatusResultCall extends ApiResultOperation {
    StatusResultCall(GoogleApiClient apiClient) {
        super(apiClient);
    }

    @Override
    public final void doExecute(ClientApi.AnyClient anyClient) throws RemoteException {
        SignInClientImpl client = (SignInClientImpl) anyClient;
        // The cast assumes this operation only ever runs against a SignInClientImpl.
        client.getService().signIn(new StatusCallback(this), client.getRequestOptions());
    }

    @Override
    public final Result createFailedResult(Status status) {
        // On failure the Status itself serves as the result.
        return status;
    }
}
