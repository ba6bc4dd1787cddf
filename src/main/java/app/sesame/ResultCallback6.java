/*
 * Callbacks for a finish code with a success flag, a Play services ConnectionResult on error, or a
 * result Bundle on success.
 */
package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ResultCallback6 {
    void onFinished(int errorCode, boolean success);
    void onError(ConnectionResult connectionResult);
    void onSuccess(Bundle bundle);
}
