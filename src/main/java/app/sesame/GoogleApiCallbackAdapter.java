package app.sesame;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Forwards connection results to a GoogleApiClient callbacks object unchanged.
 */
final class GoogleApiCallbackAdapter implements ConnectionResultListener {
    private GoogleApiClient.iF callbacks;

    GoogleApiCallbackAdapter(GoogleApiClient.iF callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void onConnectionResult(ConnectionResult result) {
        this.callbacks.onConnectionFailed(result);
    }
}
