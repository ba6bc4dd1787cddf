/*
 * Factory that the Play services API framework uses to build a SignInClientImpl from
 * GoogleSignInOptions and to report the OAuth scopes those options imply.
 */
package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.List;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ClientSettings;

final class SignInOptionsClientBuilder extends Api.AbstractClientBuilder {
    SignInOptionsClientBuilder() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectedListener, GoogleApiClient.OnConnectionFailedListener failedListener) {
        // The options object must be a GoogleSignInOptions or null. Any other type fails the cast.
        return new SignInClientImpl(context, looper, clientSettings, (GoogleSignInOptions) obj, connectedListener, failedListener);
    }

    @Override
    public final List getImpliedScopes(Object obj) {
        // With no options there are no implied scopes, so an empty list is returned.
        return ((GoogleSignInOptions) obj) == null ? Collections.emptyList() : ((GoogleSignInOptions) obj).getScopes();
    }
}
