package app.sesame;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A call of one API that is run against its client once the GoogleApiClient is connected; its
 * result is delivered through the pending result.
 */
abstract class BaseApiOperation<R extends Result, A> extends BasePendingResult<R> {
    private final Api<?> api;
    private final GoogleApiClient apiClient;

    BaseApiOperation(Api<?> api, GoogleApiClient apiClient) {
        this.api = api;
        this.apiClient = apiClient;
    }

    public abstract void doExecute(Api.Client client) throws RemoteException;

    public abstract R createFailedResult(Status status);

    public abstract void deliverResult(Object result);

    @Override
    public final void setStatusCallback(StatusCallback callback) {
        addStatusListener(callback);
    }
}
