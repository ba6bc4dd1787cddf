package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

final class ClientBuilder2 extends ApiSpec.ClientBuilder {
    ClientBuilder2() {
    }

    @Override
    public final ApiSpec.SignInCallbacks buildClient(Context context, Looper looper, ClientSettings clientSettings, Object rawOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        // A non-null option of another type throws ClassCastException here. Null falls back to
        // SignInOptions.DEFAULT, so the client always gets options.
        SignInOptions options = (SignInOptions) rawOptions;
        if (options == null) {
            options = SignInOptions.DEFAULT;
        }
        return new SignInClient(context, looper, true, clientSettings, options, connectionCallbacks, failedListener);
    }
}
