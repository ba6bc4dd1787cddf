package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

/**
 * One state of a GoogleApiClient's connection: each call of the client is handed to the state it is in.
 */
interface TaskContext {
    void onConnectionSuspended(int cause);

    <A extends Api.ApiOptions, T extends BaseApiOperation<? extends Result, A>> T execute(T operation);

    void connect();

    void onConnected(Bundle bundle);

    void onConnectionFailed(ConnectionResult connectionResult, Api<?> api, boolean autoResolve);

    <A extends Api.ApiOptions, R extends Result, T extends BaseApiOperation<R, A>> T enqueue(T operation);

    boolean isConnected();

    void disconnect();
}
