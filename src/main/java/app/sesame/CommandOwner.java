package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * Holds the callback that a stored connection result is handed to.
 */
final class CommandOwner {
    final Callback callback;

    CommandOwner(Callback callback) {
        this.callback = callback;
    }

    interface Callback {
        void onResult(ConnectionResult result);
    }
}
