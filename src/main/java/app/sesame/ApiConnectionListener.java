/*
 * Forwards the Google API client's connection callback: on connect, it reads the current client
 * from the shared AtomicReference and passes it, with the device and the status callback, to
 * ClientConnection.onApiClientConnected with the flag true. A suspended connection is ignored.
 */
package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.atomic.AtomicReference;

final class ApiConnectionListener implements GoogleApiClient.ConnectionCallbacks {
    private ClientConnection device;
    private AtomicReference clientRef;
    private ResultSource.StatusCallback resultCallback;

    ApiConnectionListener(ClientConnection device, AtomicReference clientRef, ResultSource.StatusCallback resultCallback) {
        this.device = device;
        this.clientRef = clientRef;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        ClientConnection.onApiClientConnected(this.device, (GoogleApiClient) this.clientRef.get(), this.resultCallback, true);
    }

    @Override
    public final void onConnectionSuspended(int i) {
    }
}
