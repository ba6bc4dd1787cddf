/*
 * Supplies the Play services API framework with a factory that builds a CommonServiceClient from
 * the given context, looper, client settings and connection callbacks.
 */
package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ClientSettings;

final class DefaultClientBuilder extends Api.AbstractClientBuilder {
    DefaultClientBuilder() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectCallbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // Each call builds a new client and passes both callbacks through unchanged.
        return new CommonServiceClient(context, looper, clientSettings, connectCallbacks, listener);
    }
}
