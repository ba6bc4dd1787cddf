package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * Handles a client's connection outcome on the manager's thread: a success authorizes the client, any
 * other result goes to its connection as an error.
 */
final class FailureRunnable implements Runnable {
    private final ClientConnectionHandler handler;
    private final ConnectionResult connectionResult;

    FailureRunnable(ClientConnectionHandler handler, ConnectionResult connectionResult) {
        this.handler = handler;
        this.connectionResult = connectionResult;
    }

    @Override
    public final void run() {
        if (this.connectionResult.isSuccess()) {
            this.handler.authorized = true;
            this.handler.notifySignInIfReady();
        } else {
            this.handler.dispatchError(this.connectionResult);
        }
    }
}
