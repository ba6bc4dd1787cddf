package app.sesame;

import com.google.android.gms.common.ConnectionResult;

/**
 * The sign-in service's answer: the outcome of the sign-in.
 */
final class ResponseData {
    final ConnectionResult connectionResult;

    ResponseData(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }
}
