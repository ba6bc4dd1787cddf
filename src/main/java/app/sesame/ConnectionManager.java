package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.locks.Lock;

/**
 * A group of API clients that connect together with a sign-in client; its state changes under the
 * lock.
 */
abstract class ConnectionManager {
    final Lock lock;
    final SignInClient signInClient;
    final Listener callbacks;
    boolean signInSuspended;
    ConnectionResult connectionResult;

    ConnectionManager(Lock lock, SignInClient signInClient, Listener callbacks) {
        this.lock = lock;
        this.signInClient = signInClient;
        this.callbacks = callbacks;
    }

    abstract void handleSuspended(int cause, boolean userStopped);

    abstract void updateState();

    abstract void storeConnectionHint(Bundle connectionHint);

    /** Hears that the group's connection is suspended. */
    interface Listener {
        void onSuspended(int cause);
    }
}
