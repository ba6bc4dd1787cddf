package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Hears how the connection of a group of API clients goes.
 */
interface ConnectionEvents {
    void onConnectionSuspended(int cause, boolean userStopped);

    void onConnectionFailed(ConnectionResult connectionResult);

    void onConnected(Bundle connectionHint);
}
