/*
 * Checks the typed e-mail and password, shows progress and starts the login through
 * AppState.Holder. The stages report back as events on the main thread, each success starting the
 * next call and any failure going to fail. Results are only heard while the screen is resumed. The
 * e-mail is kept in a field because the token stage saves it and reuses it for the online login.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.network.response.V1TokenResponse;

/**
 * Sign-in with e-mail and password: the user pool login (1543), then the app's own tokens (1545),
 * then the online login (1305), after which the main screen opens.
 */
public class SignInActivity extends BaseActivity {
    private EditText emailField;
    private EditText passwordField;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private ContentView progressView;
    /**
     * Trimmed e-mail of the last sign-in press, read again when the token result arrives.
     */
    private String email;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_sign_in;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.klogin);
        emailField = findViewById(R.id.sign_in_email);
        passwordField = findViewById(R.id.sign_in_password);
        emailLayout = findViewById(R.id.sign_in_email_layout);
        passwordLayout = findViewById(R.id.sign_in_password_layout);
        progressView = findViewById(R.id.sign_in_progress);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignInPressed();
            }
        });
        TextView forgotPassword = findViewById(R.id.sign_in_forgot_password);
        forgotPassword.setText(R.string.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the forgot-password screen whatever trimmed e-mail is typed at the moment
                // of the tap.
                ForgotPasswordActivity.show(SignInActivity.this, emailField.getText().toString().trim());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check avoids EventBus's error on registering a subscriber twice; events posted while
        // paused do not reach this screen.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    void onSignInPressed() {
        DialogFactory.hideKeyboard(this);
        email = emailField.getText().toString().trim();
        // The password is taken untrimmed, so leading or trailing spaces are part of it.
        String password = passwordField.getText().toString();
        // Errors from the previous attempt are cleared first, and checks stop at the first
        // problem, so an empty e-mail hides any password error.
        emailLayout.setError(null);
        passwordLayout.setError(null);
        if (email.isEmpty()) {
            emailLayout.setError(getString(R.string.invalid_email));
            return;
        }
        if (password.isEmpty()) {
            passwordLayout.setError(getString(R.string.invalid_password));
            return;
        }
        if (!NetUtilities.isNetworkAvailable(this)) {
            DialogFactory.showOfflineDialog(this, null);
            return;
        }
        // The progress shows before the request goes out and stays until fail or the 1305 result
        // hides it.
        progressView.post(progressView.showRunnable);
        AppState.Holder.passwordLogin(email, password);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event instanceof ResultEvent) {
            ResultEvent resultEvent = (ResultEvent) event;
            // ResultEvents with other codes return here and never reach the code check below.
            switch (resultEvent.requestCode) {
                case 1543:
                    if (resultEvent.success) {
                        // Exchanges the id token held in MemberPreference, named as a "Cognito"
                        // token, for the app's own tokens.
                        AppState.Holder.getV1Token("Cognito", MemberPreference.getV2IdToken());
                    } else {
                        fail(resultEvent.errorCode, resultEvent.errorMessage);
                    }
                    return;
                case 1545:
                    V1TokenResponse token = (V1TokenResponse) resultEvent.result;
                    // Tokens are stored only when isLegal passes; the xmpp token saved as user
                    // password is read back as the online login's password.
                    if (resultEvent.success && token != null && token.isLegal()) {
                        MemberPreference.setAuthorization(token.restful_token);
                        MemberPreference.setUserPassword(token.xmpp_token);
                        AppPreference.saveEmail(email);
                        MemberPreference.setOneSignalToken(token.onesignal_user_id);
                        AppState.Holder.onlineLogin(email, MemberPreference.getUserPassword());
                        AppState.Holder.getInstance().refreshDeviceState();
                    } else {
                        fail(resultEvent.errorCode, resultEvent.errorMessage);
                    }
                    return;
                default:
                    return;
            }
        }
        // The connection result is not a ResultEvent and is recognised by its code alone.
        if (event.code == 1305) {
            ConnectResultEvent result = (ConnectResultEvent) event;
            progressView.post(progressView.hideRunnable);
            if (result.success) {
                // The manager is created on first need here, so unlockAll always has an instance.
                if (DeviceStateMachineManager.instance == null) {
                    DeviceStateMachineManager.instance = new DeviceStateMachineManager();
                }
                DeviceStateMachineManager.instance.unlockAll();
                // The account's locks come from the server: a new install holds none.
                AppState.Holder.getInstance().fetchKeychain();
                LandingActivity.startLanding(this);
                // finishAffinity also closes the screens below this one in the task, so back does
                // not return to sign-in.
                finishAffinity();
            } else {
                fail(result.errorCode, result.errorMessage);
            }
        }
    }

    /**
     * Every failed stage ends here, and the progress is hidden before any dialog.
     */
    private void fail(int errorCode, String errorMessage) {
        progressView.post(progressView.hideRunnable);
        // A wrong password (1318) and an unknown e-mail (1320) have their own messages.
        if (errorCode == 1318 || errorCode == 1320) {
            DialogFactory.showDialog(this, getString(R.string.klogin), getString(errorCode == 1318 ? R.string.cognito_NotAuthorizedException : R.string.cognito_UserNotFoundException), getString(R.string.kok), null, null);
        } else {
            DialogFactory.showError(this, getString(R.string.klogin), errorCode, errorMessage, "");
        }
    }
}
