package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

final class DefaultClientBuilder extends Api.AbstractClientBuilder {
    DefaultClientBuilder() {
    }

    @Override
    public final Api.EventDispatchListener buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.if_ connectCallbacks, GoogleApiClient.iF listener) {
        // The settings and callbacks pass straight through to the client.
        return new DefaultClientImpl(context, looper, clientSettings, connectCallbacks, listener);
    }
}
