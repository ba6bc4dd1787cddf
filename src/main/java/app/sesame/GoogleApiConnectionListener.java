/*
 * Routes GoogleApiClient connection callbacks into a shared QueryRunnerState. A failed connection
 * either resets that state and notifies its listeners, or goes to its failure handler. A
 * successful connection starts a sign-in whose result returns through a WeakResultForwarder.
 */
package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class GoogleApiConnectionListener implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private QueryRunnerState connectionManager;

    GoogleApiConnectionListener(QueryRunnerState manager) {
        this.connectionManager = manager;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure decision and the state change it triggers both run under the manager's lock,
        // which finally releases even if a handler throws.
        this.connectionManager.lock.lock();
        try {
            if (QueryRunnerState.access$5400(this.connectionManager, connectionResult)) {
                this.connectionManager.resetState();
                this.connectionManager.notifyListeners();
            } else {
                this.connectionManager.handleFailure(connectionResult);
            }
        } finally {
            this.connectionManager.lock.unlock();
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.connectionManager.signInClient.signIn(new WeakResultForwarder(this.connectionManager));
    }

    @Override
    public final void onConnectionSuspended(int i) {
    }
}
