/*
 * Adapts a ConnectionResultListener to a GoogleApiClient.OnConnectionFailedListener, passing every
 * ConnectionResult it receives to onConnectionFailed without checking whether the result reports
 * success.
 */
package app.sesame;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class GoogleApiCallbackAdapter implements ConnectionResultListener {
    private GoogleApiClient.OnConnectionFailedListener callbacks;

    GoogleApiCallbackAdapter(GoogleApiClient.OnConnectionFailedListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onConnectionResult(ConnectionResult result) {
        this.callbacks.onConnectionFailed(result);
    }
}
