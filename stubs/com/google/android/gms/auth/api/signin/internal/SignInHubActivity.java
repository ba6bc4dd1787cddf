// Stands in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin.internal.SignInHubActivity,
// which play-services-auth declares in the app's manifest and the sign-in intent names). No Google account can
// be had here: the person types the account's e-mail and name, and the stand-ins' token issuer (POST _oauth/token
// at the "sesame.local" setting) signs its id token, a JWT with the claims of Google's (sub, email, given_name,
// family_name). The account goes back as the sign-in result that GoogleSignIn reads; back cancels.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class SignInHubActivity extends Activity {
    private EditText email;
    private EditText name;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Sign in with Google");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        this.email = field(form, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.name = field(form, "Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(v -> signIn());
        form.addView(next);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        form.addView(field);
        return field;
    }

    private void signIn() {
        GoogleSignInOptions options = getIntent().getParcelableExtra("config");
        String email = this.email.getText().toString().trim();
        String[] names = this.name.getText().toString().trim().split("\\s+", 2);
        new Thread(() -> {
            Intent result = new Intent();
            try {
                JSONObject request = new JSONObject().put("issuer", "accounts.google.com").put("email", email)
                        .put("audience", options.getServerClientId()).put("given_name", names[0])
                        .put("family_name", names.length > 1 ? names[1] : "");
                JSONObject token = post(request);
                result.putExtra("googleSignInAccount", new GoogleSignInAccount(3, token.getString("sub"),
                        token.getString("token"), email, String.join(" ", names), null, null,
                        System.currentTimeMillis() / 1000 + token.getLong("expires_in"), token.getString("sub"),
                        options.ˎ(), names[0], names.length > 1 ? names[1] : ""));
                runOnUiThread(() -> finishWith(RESULT_OK, result));
            } catch (Exception e) {
                result.putExtra("googleSignInStatus", new Status(8, e.toString()));
                runOnUiThread(() -> finishWith(RESULT_CANCELED, result));
            }
        }).start();
    }

    private void finishWith(int code, Intent result) {
        setResult(code, result);
        finish();
    }

    private static JSONObject post(JSONObject request) throws Exception {
        String local = System.getProperty("sesame.local", System.getenv("SESAME_LOCAL"));
        HttpURLConnection connection = (HttpURLConnection) new URL(local + "/_oauth/token").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
