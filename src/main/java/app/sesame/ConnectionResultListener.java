package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * Hears the result of a connection attempt.
 */
interface ConnectionResultListener {
    void onConnectionResult(ConnectionResult result);
}
