package app.sesame;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * The Google sign-in API and the calls made through a GoogleApiClient built with it.
 */
final class AuthApis {
    static final Api<GoogleSignInOptions> SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    static final SignInCalls SIGN_IN_CLIENT = new SignInCalls();

    private AuthApis() {
    }

    static final class SignInCalls {
        /** Revokes the access granted to the app; the result is the service's status. */
        ResultSource<Status> revokeAccess(GoogleApiClient googleApiClient) {
            return new StatusResultCall(googleApiClient);
        }
    }
}
