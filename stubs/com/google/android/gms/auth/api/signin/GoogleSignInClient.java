// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient (not
// served on Maven Central). No Play services run here: the sign-in intent names the sign-in screen's
// stand-in (SignInHubActivity, in the app as the library declares it), and a silent sign-in gives
// back the account that signed in last.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    /** Status code of a sign-in that needs the user. */
    static final int SIGN_IN_REQUIRED = 4;

    /** The ways a sign-in can be made, numbered from 1. */
    public static final class State {
        public static final int first = 1;
        public static final int second = 2;

        private State() {
        }

        public static int[] values() {
            return new int[] {first, second};
        }
    }

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN).setClass(this.context, SignInHubActivity.class);
        intent.putExtra(GoogleSignIn.EXTRA_CONFIG, this.options);
        return intent;
    }

    /** Forgets the account that signed in last, so a silent sign-in needs the user again. */
    public Task<Void> signOut() {
        GoogleSignIn.clearLastSignedInAccount(this.context);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.context);
        if (account != null) {
            source.setResult(account);
        } else {
            source.setException(new ApiException(new Status(SIGN_IN_REQUIRED, "Sign-in required")));
        }
        return source.getTask();
    }
}
