/*
 * Builds a SignInClient for the Google API client framework, passing context, looper, settings and
 * callbacks through unchanged along with the options.
 */
package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ClientSettings;

final class ClientBuilder2 extends Api.AbstractClientBuilder {
    ClientBuilder2() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object rawOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        SignInOptions options = (SignInOptions) rawOptions;
        // Null options fall back to SignInOptions.DEFAULT; any other non-SignInOptions object
        // fails the cast above.
        if (options == null) {
            options = SignInOptions.DEFAULT;
        }
        return new SignInClient(context, looper, true, clientSettings, options, connectionCallbacks, failedListener);
    }
}
