// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (not served on
// Maven Central). The account of the last successful sign-in result is kept in preferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Hands out sign-in clients and keeps the last signed-in account as JSON in private preferences;
 * here getSignedInAccountFromIntent saves that account, and only after getClient has stored the
 * application context in this process, while Play services records it during its own sign-in.
 */
public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_CONFIG = "config";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String EXTRA_STATUS = "googleSignInStatus";
    private static final String PREFERENCES = "com.google.android.gms.signin";
    private static final int INTERNAL_ERROR = 8;

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new GoogleSignInClient(context, options);
    }

    /** The account of a sign-in result intent; a successful one becomes the last signed-in account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = data != null ? (GoogleSignInAccount) data.getParcelableExtra(EXTRA_ACCOUNT) : null;
        if (account != null) {
            if (appContext != null) {
                preferences(appContext).edit().putString("defaultGoogleSignInAccount", account.toJson()).apply();
            }
            source.setResult(account);
        } else {
            Status status = data != null ? (Status) data.getParcelableExtra(EXTRA_STATUS) : null;
            source.setException(new ApiException(status != null ? status : new Status(INTERNAL_ERROR, null)));
        }
        return source.getTask();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String json = preferences(context).getString("defaultGoogleSignInAccount", null);
        return json != null ? GoogleSignInAccount.fromJson(json) : null;
    }

    static void clearLastSignedInAccount(Context context) {
        preferences(context).edit().remove("defaultGoogleSignInAccount").apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
