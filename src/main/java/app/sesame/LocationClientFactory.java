/*
 * Builds the location service client for the client framework. buildClient ignores the options
 * object and passes the context, looper, callbacks, failure listener and settings to
 * LocationServiceClient under the name locationServices.
 */
package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ClientSettings;

final class LocationClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        return new LocationServiceClient(context, looper, connectionCallbacks, failedListener, "locationServices", clientSettings);
    }
}
