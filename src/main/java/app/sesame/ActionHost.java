package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * Holds the dispatcher that a connection result is handed to.
 */
final class ActionHost {
    final Dispatcher dispatcher;

    ActionHost(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    interface Dispatcher {
        void dispatch(ConnectionResult result);
    }
}
