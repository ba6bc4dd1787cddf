package app.sesame;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * The Google sign-in that this app keeps: the account that signed in last, read from the preferences
 * that GoogleSignIn writes.
 */
final class SignInPrefs {
    private static final String PREFERENCES = "com.google.android.gms.signin";
    private static final String KEY_ACCOUNT = "defaultGoogleSignInAccount";

    private final Context context;

    private SignInPrefs(Context context) {
        this.context = context;
    }

    static SignInPrefs getInstance(Context context) {
        return new SignInPrefs(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    GoogleSignInAccount getLastSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(this.context);
    }

    /** The options are not kept with the account here; the default sign-in options stand for them. */
    GoogleSignInOptions getSignInOptions() {
        return GoogleSignInOptions.DEFAULT_SIGN_IN;
    }

    /** Forgets the account, so the next sign-in needs the user. */
    void signOut() {
        SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().remove(KEY_ACCOUNT).apply();
    }
}
