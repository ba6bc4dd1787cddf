// What the stand-ins for another app's sign-in screen share (Play services' Google sign-in, the Facebook app's):
// no account of theirs can be had here, so the person types the account's e-mail and name, and the stand-ins'
// token issuer (POST _oauth/token at the "sesame.local" setting) signs its token; each stand-in hands it back as
// its app does. Back cancels.
package app.sesame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class TypedAccountSignIn extends Activity {
    private final String title;
    private final String button;
    private final String issuer;
    private EditText email;
    private EditText name;

    protected TypedAccountSignIn(String title, String button, String issuer) {
        this.title = title;
        this.button = button;
        this.issuer = issuer;
    }

    /** The id the sign-in is asked for by (the token's audience). */
    protected abstract String audience();

    /** Puts the provider's answer for the account and its token ({token, sub, expires_in}) in result; its result code. */
    protected abstract int answer(Intent result, String email, String givenName, String familyName, JSONObject token) throws Exception;

    /** Puts the provider's answer for a failed sign-in in result; its result code. */
    protected abstract int failure(Intent result, Exception e);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(this.title);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        this.email = field(form, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.name = field(form, "Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        Button next = new Button(this);
        next.setText(this.button);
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
        String email = this.email.getText().toString().trim();
        String[] names = this.name.getText().toString().trim().split("\\s+", 2);
        String familyName = names.length > 1 ? names[1] : "";
        String audience = audience();
        new Thread(() -> {
            Intent result = new Intent();
            int code;
            try {
                code = answer(result, email, names[0], familyName, post(new JSONObject().put("issuer", this.issuer).put("email", email)
                        .put("audience", audience).put("given_name", names[0]).put("family_name", familyName)));
            } catch (Exception e) {
                code = failure(result, e);
            }
            int resultCode = code;
            runOnUiThread(() -> {
                setResult(resultCode, result);
                finish();
            });
        }).start();
    }

    /** The issuer's answer to a request ({issuer, email, audience, given_name, family_name}). */
    public static JSONObject post(JSONObject request) throws Exception {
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
