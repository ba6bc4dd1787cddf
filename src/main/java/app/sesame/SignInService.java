/*
 * Handles sign-out and account sync calls from a binder caller, each after enforceGooglePlayCaller
 * accepts the calling UID. signOut clears the stored sign-in through SignInPrefs. syncAccount
 * connects a GoogleApiClient using the saved sign-in options when an account is stored, or the
 * defaults otherwise. It then revokes that account's access or clears the default account, and
 * always disconnects the client.
 */
package app.sesame;

import android.content.Context;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public final class SignInService extends SignInStub {
    private final Context context;

    public SignInService(final Context context) {
        this.context = context;
    }

    /**
     * Passes the binder calling UID to GooglePlayServicesUtil.zze and throws a SecurityException
     * naming that UID when the check returns false.
     */
    private final void enforceGooglePlayCaller() {
        if (! GooglePlayServicesUtil.zze(context, Binder.getCallingUid())) {
            final int callingUid;
            final StringBuilder sb;
            callingUid = Binder.getCallingUid();
            sb = new StringBuilder(52);
            sb.append("Calling UID ");
            sb.append(callingUid);
            sb.append(" is not Google Play services.");
            throw new SecurityException(sb.toString());
        }
    }

    @Override
    public final void signOut() {
        enforceGooglePlayCaller();
        SignInPrefs.getInstance(context).signOut();
    }

    @Override
    public final void syncAccount() {
        enforceGooglePlayCaller();
        SignInPrefs prefs = SignInPrefs.getInstance(context);
        GoogleSignInAccount account = prefs.getLastSignedInAccount();
        GoogleSignInOptions opts = GoogleSignInOptions.DEFAULT_SIGN_IN;
        if (account != null) {
            opts = prefs.getSignInOptions();
        }
        GoogleSignInOptions options = opts;
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(AuthApis.SIGN_IN_API, options).build();
        try {
            // If the blocking connect fails, nothing is revoked or cleared; the finally block
            // still disconnects.
            if (googleApiClient.blockingConnect().isSuccess()) {
                if (account != null) {
                    AuthApis.SIGN_IN_CLIENT.revokeAccess(googleApiClient);
                } else {
                    googleApiClient.clearDefaultAccountAndReconnect();
                }
            }
        } finally {
            googleApiClient.disconnect();
        }
    }
}
