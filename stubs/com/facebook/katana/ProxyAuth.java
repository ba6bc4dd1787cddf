// Stands in for the Facebook app's sign-in screen (com.facebook.katana's ProxyAuth, which the Facebook SDK
// starts for a login when the app is on the phone). No Facebook account can be had here: the person types
// the account's e-mail and name, and the stand-ins' token issuer (POST _oauth/token at the "sesame.local"
// setting) signs its access token, a JWT with the account's e-mail and names. The answer is the one the
// SDK reads from the app: the token, its lifetime, the granted permissions and a signed request that names
// the user id. Back cancels.
package com.facebook.katana;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ProxyAuth extends Activity {
    private EditText email;
    private EditText name;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle("Log in to Facebook");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        this.email = field(form, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.name = field(form, "Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        Button logIn = new Button(this);
        logIn.setText("Log In");
        logIn.setOnClickListener(v -> logIn());
        form.addView(logIn);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        form.addView(field);
        return field;
    }

    private void logIn() {
        String email = this.email.getText().toString().trim();
        String[] names = this.name.getText().toString().trim().split("\\s+", 2);
        Intent request = getIntent();
        new Thread(() -> {
            Intent result = new Intent();
            try {
                JSONObject token = post(new JSONObject().put("issuer", "graph.facebook.com").put("email", email)
                        .put("audience", request.getStringExtra("client_id")).put("given_name", names[0])
                        .put("family_name", names.length > 1 ? names[1] : ""));
                String payload = new JSONObject().put("user_id", token.getString("sub")).put("algorithm", "HMAC-SHA256").toString();
                result.putExtra("access_token", token.getString("token"))
                        .putExtra("expires_in", String.valueOf(token.getLong("expires_in")))
                        .putExtra("granted_scopes", request.getStringExtra("scope"))
                        .putExtra("signed_request", "stand-in." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                        .putExtra("e2e", request.getStringExtra("e2e"));
                runOnUiThread(() -> finishWith(RESULT_OK, result));
            } catch (Exception e) {
                result.putExtra("error", "server_error").putExtra("error_description", e.toString());
                runOnUiThread(() -> finishWith(RESULT_OK, result));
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
