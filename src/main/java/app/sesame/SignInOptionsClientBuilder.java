package app.sesame;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.List;

final class SignInOptionsClientBuilder extends Api.AbstractClientBuilder {
    SignInOptionsClientBuilder() {
    }

    @Override
    public final Api.EventDispatchListener buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.if_ connectedListener, GoogleApiClient.iF failedListener) {
        return new SignInClientImpl(context, looper, clientSettings, (GoogleSignInOptions) obj, connectedListener, failedListener);
    }

    @Override
    public final List getImpliedScopes(Object obj) {
        // Null options imply no scopes. Otherwise the scopes come from the options object.
        return ((GoogleSignInOptions) obj) == null ? Collections.emptyList() : ((GoogleSignInOptions) obj).ˎ();
    }
}
