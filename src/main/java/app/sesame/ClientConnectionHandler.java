/*
 * Tracks one API client's sign-in state for a manager and asks the client for its remote service
 * once authorization, an account and scopes are all present. Null sign-in data is reported as an
 * error to the connection callback registered under the client key. Connection failures are handed
 * to the manager's handler as a FailureRunnable.
 */
package app.sesame;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;

import java.util.Set;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Api.ClientKey;

final class ClientConnectionHandler implements ClientCallbacks , ConnectionListener2 {

    public ClientConnectionHandler( final Owner googleApiManager, final Api.Client clientCallbacks, final ClientKey key) {
        this.manager = googleApiManager;
        this.accountAccessor = null;
        this.scopes = null;
        this.authorized = false;
        this.callbacks = clientCallbacks;
        this.clientKey = key;
    }

    /**
     * This class never sets authorized to true, so whoever sets it must call this again; whichever
     * of authorization and sign-in arrives last triggers the request.
     */
    final void notifySignInIfReady() {
        if (authorized && accountAccessor != null) {
            callbacks.getRemoteService(accountAccessor, scopes);
        }
    }

    @Override
    public final void dispatchError(final ConnectionResult commandResult) {
        // The client is looked up by key at dispatch time, and the cast assumes the registered
        // object is a ConnectionCallback.
        final ConnectionCallback accessor = (ConnectionCallback) manager.clients.get(clientKey);
        accessor.onFailure(commandResult);
    }

    @Override
    public final void onSignInSuccess(final AccountAccessor accountAccessor, final Set<Scope> scopeSet) {
        if (accountAccessor == null || scopeSet == null) {
            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
            // Null sign-in data is not stored and is reported as a failure with ConnectionResult
            // code 4.
            dispatchError(new ConnectionResult(4));
        } else {
            this.accountAccessor = accountAccessor;
            this.scopes = scopeSet;
            notifySignInIfReady();
        }
    }

    @Override
    public final void onConnectionFailed(final ConnectionResult connection) {
        final FailureRunnable failureRunnable = new FailureRunnable(this, connection);
        // Deferred to the manager's handler rather than handled on the caller's stack.
        manager.handler.post(failureRunnable);
    }

    final ClientKey<?> clientKey;

    final Api.Client callbacks;

    private AccountAccessor accountAccessor;

    private Set<Scope> scopes;

    boolean authorized;

    final Owner manager;
}
