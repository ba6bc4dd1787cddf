// Stands in for the Facebook app's sign-in screen (com.facebook.katana's ProxyAuth, which the Facebook SDK starts for
// a login when the app is on the phone), on the typed account of TypedAccountSignIn: its access token is a JWT with
// the account's e-mail and names. The answer is the one the SDK reads from the app: the token, its lifetime, the
// granted permissions and a signed request that names the user id.
package com.facebook.katana;

import android.content.Intent;
import android.util.Base64;

import app.sesame.TypedAccountSignIn;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class ProxyAuth extends TypedAccountSignIn {
    public ProxyAuth() {
        super("Log in to Facebook", "Log In", "graph.facebook.com");
    }

    @Override
    protected String audience() {
        return getIntent().getStringExtra("client_id");
    }

    @Override
    protected int answer(Intent result, String email, String givenName, String familyName, JSONObject token) throws Exception {
        String payload = new JSONObject().put("user_id", token.getString("sub")).put("algorithm", "HMAC-SHA256").toString();
        result.putExtra("access_token", token.getString("token"))
                .putExtra("expires_in", String.valueOf(token.getLong("expires_in")))
                .putExtra("granted_scopes", getIntent().getStringExtra("scope"))
                .putExtra("signed_request", "stand-in." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .putExtra("e2e", getIntent().getStringExtra("e2e"));
        return RESULT_OK;
    }

    @Override
    protected int failure(Intent result, Exception e) {
        result.putExtra("error", "server_error").putExtra("error_description", e.toString());
        return RESULT_OK;
    }
}
