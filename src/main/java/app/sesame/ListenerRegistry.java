package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connection callbacks of a shared client that pass its events on to the API connection registered
 * last.
 */
final class ListenerRegistry implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private ConnectionCallback<?> connection;

    void register(ConnectionCallback<?> connection) {
        this.connection = connection;
    }

    @Override
    public void onConnected(Bundle bundle) {
        this.connection.execute();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        this.connection.onFailure(connectionResult);
    }
}
