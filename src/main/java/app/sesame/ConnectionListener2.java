package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * Receives a ConnectionResult describing why a connection failed.
 */
public interface ConnectionListener2 {

    void onConnectionFailed(ConnectionResult connection);
}
