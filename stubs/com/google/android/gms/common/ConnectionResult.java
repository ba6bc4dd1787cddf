// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served on Maven Central):
// the outcome of a client connection.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final ConnectionResult RESULT_SUCCESS = new ConnectionResult(SUCCESS);

    public final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return this.errorCode == SUCCESS;
    }
}
