package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

final class UnsupportedClientBuilder extends ApiSpec.ClientBuilder {
    UnsupportedClientBuilder() {
    }

    @Override
    public final ApiSpec.SignInCallbacks buildClient(Context context, Looper looper, ClientSettings clientSettings, Object rawOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        // Always throws. NoSuchMethodError is an Error, so callers catching Exception will not
        // intercept it.
        throw new NoSuchMethodError();
    }
}
