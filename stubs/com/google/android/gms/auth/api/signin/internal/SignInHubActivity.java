// Stands in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin.internal.SignInHubActivity,
// which play-services-auth declares in the app's manifest and the sign-in intent names), on the typed account of
// TypedAccountSignIn: its id token is a JWT with the claims of Google's (sub, email, given_name, family_name). The
// account goes back as the sign-in result that GoogleSignIn reads.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import app.sesame.TypedAccountSignIn;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

public final class SignInHubActivity extends TypedAccountSignIn {
    public SignInHubActivity() {
        super("Sign in with Google", "Next", "accounts.google.com");
    }

    private GoogleSignInOptions options() {
        return getIntent().getParcelableExtra("config");
    }

    @Override
    protected String audience() {
        return options().getServerClientId();
    }

    @Override
    protected int answer(Intent result, String email, String givenName, String familyName, JSONObject token) throws Exception {
        result.putExtra("googleSignInAccount", new GoogleSignInAccount(3, token.getString("sub"), token.getString("token"), email,
                (givenName + " " + familyName).trim(), null, null, System.currentTimeMillis() / 1000 + token.getLong("expires_in"),
                token.getString("sub"), options().getScopes(), givenName, familyName));
        return RESULT_OK;
    }

    @Override
    protected int failure(Intent result, Exception e) {
        result.putExtra("googleSignInStatus", new Status(8, e.toString()));
        return RESULT_CANCELED;
    }
}
