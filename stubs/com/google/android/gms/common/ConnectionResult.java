// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served on Maven Central):
// the outcome of a client connection.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public boolean isSuccess() {
        return this.errorCode == SUCCESS;
    }

    public boolean hasResolution() {
        return this.errorCode != SUCCESS && this.resolution != null;
    }
}
