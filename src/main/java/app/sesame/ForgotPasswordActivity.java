/*
 * Screen that resets a forgotten password for the account named by the "email" intent extra. On
 * creation it shows progress and asks CognitoManager to start the forgot-password flow. Results
 * come back as ResultEvent objects through EventBus, delivered on the main thread only while the
 * screen is resumed. A successful 1552 result stores a ForgotPasswordContinuation, which
 * onResetPressed fills with the new password and code before continuing it, and 1553 reports how
 * that confirmation went. Error codes choose which dialog to show, and many of those dialogs close
 * the screen when dismissed.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.support.design.widget.TextInputLayout;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForgotPasswordActivity extends BaseActivity {

    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText codeField;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private TextInputLayout codeLayout;
    /**
     * Stays null until a successful 1552 event. While it is null, onResetPressed asks for a code
     * again instead of submitting, and some error dialogs behave differently.
     */
    private ForgotPasswordContinuation continuation;
    /**
     * Captured on each reset press so the 1553 success handler can save it after the asynchronous
     * request completes.
     */
    private String newPassword;
    private String email;
    private ContentView progressDialog;

    /**
     * The email travels as the "email" extra, and onCreate closes the screen at once if it is
     * absent or empty.
     */
    public static void show(Activity activity, String email) {
        Logger.debug("ResetPasswordActivity", "showResetPasswordActivity: ");
        Intent intent = new Intent(activity, ForgotPasswordActivity.class);
        intent.putExtra("email", email);
        activity.startActivity(intent);
        // overridePendingTransition takes the enter and exit animation resources to use for this
        // switch of screens.
        activity.overridePendingTransition(2130771991, 2130771989);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(2131690089);
        Bundle bundle = getIntent().getExtras();
        // A missing bundle or a null or empty email ends the screen before any views are looked
        // up, so later code can rely on email being non-empty.
        if (bundle == null) {
            finish();
            return;
        }
        this.email = bundle.getString("email");
        if (this.email == null || this.email.isEmpty()) {
            finish();
            return;
        }

        this.passwordField = (EditText) findViewById(R.id.password);
        this.confirmPasswordField = (EditText) findViewById(R.id.confirm_password);
        this.codeField = (EditText) findViewById(R.id.code);
        this.passwordLayout = (TextInputLayout) findViewById(R.id.password_input_layout);
        this.confirmPasswordLayout = (TextInputLayout) findViewById(R.id.confirm_password_input_layout);
        this.codeLayout = (TextInputLayout) findViewById(R.id.code_input_layout);
        this.progressDialog = (ContentView) findViewById(R.id.progress_dialog);
        // Tapping anywhere on the content area hides the soft keyboard.
        final View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            final ForgotPasswordActivity activity = this;
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    DialogFactory.hideKeyboard(activity);
                }
            });
        }
        ((TextView) findViewById(R.id.text_view)).setText(this.email);
        final ForgotPasswordActivity activity = this;
        this.codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Action 6 is EditorInfo.IME_ACTION_DONE, so pressing Done in the code field acts
                // as the reset button. Returning false leaves the keyboard's default handling in
                // place.
                if (actionId == 6) {
                    activity.onResetPressed(v);
                }
                return false;
            }
        });

        // The code request starts as soon as the screen opens, with progress shown. Its answer
        // arrives later in onMessageEvent.
        progressDialog.setMessage(getString(2131689764));
        progressDialog.post(progressDialog.showRunnable);
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        CognitoManager.getInstance().forgetPassword(this.email);
    }

    @Override
    public final int getLayoutResId() {
        return 2131427379;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(2130771988, 2130771992);
    }

    /**
     * Checks all three fields before returning, and each check sets or clears its own error, so
     * every problem shows at once and stale errors disappear. Example: password "abc12" (5
     * characters) gets the length error, a matching confirmation clears its error, and an empty
     * code gets its error, so nothing is sent.
     */
    public void onResetPressed(View view) {
        DialogFactory.hideKeyboard(this);
        this.newPassword = this.passwordField.getText().toString();
        String confirmPassword = this.confirmPasswordField.getText().toString();
        String confirmCode = this.codeField.getText().toString();
        boolean valid = true;
        // Only a whitespace-only password counts as empty, but the length check counts the
        // untrimmed string, so " abcde" passes with 6 characters.
        if (this.newPassword.trim().isEmpty()) {
            valid = false;
            this.passwordLayout.setError(getString(2131690084));
        } else {
            int length = this.newPassword.length();
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            // minimum password length
            if (length < 6) {
                valid = false;
                this.passwordLayout.setError(getString(2131690086));
            } else {
                this.passwordLayout.setError(null);
            }
        }
        // The confirmation must match the untrimmed password exactly, including case and spaces.
        if (!confirmPassword.equals(this.newPassword)) {
            valid = false;
            this.confirmPasswordLayout.setError(getString(2131690085));
        } else {
            this.confirmPasswordLayout.setError(null);
        }
        if (confirmCode.trim().isEmpty()) {
            valid = false;
            this.codeLayout.setError(getString(2131690077));
        } else {
            this.codeLayout.setError(null);
        }
        if (valid) {
            // Without a network the user only sees a dialog, and no request is sent.
            if (!NetUtilities.isNetworkAvailable(this)) {
                DialogFactory.showDialog(this, getString(2131689933), getString(2131690042), getString(2131690049), null, null);
                return;
            }
            // No continuation means no code request has succeeded yet, so the code is requested
            // again. The user has to press reset once more after the 1552 success arrives.
            if (this.continuation == null) {
                this.progressDialog.setMessage(getString(2131689764));
                this.progressDialog.post(this.progressDialog.showRunnable);
                CognitoManager.getInstance().forgetPassword(this.email);
                return;
            }
            // The password and code must be set on the continuation before continueTask submits
            // them. The result arrives as a 1553 event.
            this.progressDialog.setMessage(getString(2131690081));
            this.progressDialog.post(this.progressDialog.showRunnable);
            this.continuation.setPassword(this.newPassword);
            this.continuation.setVerificationCode(confirmCode);
            this.continuation.continueTask();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered checks stop the screen from registering twice or unregistering when it
        // is not registered. Events posted while the screen is paused never reach it.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultEvent event) {
        switch (event.requestCode) {
            case 1544:
                this.progressDialog.post(this.progressDialog.hideRunnable);
                // On success the saved password is cleared and SignUpVerifyActivity opens for the
                // same email. On failure a dialog shows the event's error code and message.
                if (event.success) {
                    MemberPreference.setUserPassword("");
                    SignUpVerifyActivity.start(this, this.email);
                    return;
                }
                this.progressDialog.post(this.progressDialog.hideRunnable);
                DialogFactory.showDialog(this, getString(2131690050), event.errorCode, event.errorMessage, getString(2131690252));
                break;
            // result of requesting the reset code
            case 1552:
                // Progress is hidden first, so it disappears on success and on every error path.
                this.progressDialog.post(this.progressDialog.hideRunnable);
                if (event.success) {
                    DialogFactory.showDialog(this, getString(2131690073), getString(2131690074), getString(2131690049), null, null);
                    // The continuation is kept after the confirmation dialog is shown, which lets
                    // the next reset press submit instead of asking for a code again.
                    this.continuation = (ForgotPasswordContinuation) event.result;
                    return;
                }
                // Every branch of this switch returns, so control never falls through into case
                // 1553.
                switch (event.errorCode) {
                    case 1320:
                        // Both messages end the screen when dismissed. Which message appears
                        // depends on whether an earlier code request had already succeeded.
                        if (this.continuation == null) {
                            DialogFactory.showDialog(this, getString(2131690050), getString(2131689985), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                                @Override
                                public final void onDismiss(DialogInterface dialog) {
                                    ForgotPasswordActivity.this.finish();
                                }
                            });
                            return;
                        } else {
                            DialogFactory.showDialog(this, getString(2131690050), getString(2131689529), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                                @Override
                                public final void onDismiss(DialogInterface dialog) {
                                    ForgotPasswordActivity.this.finish();
                                }
                            });
                            return;
                        }
                    case 1321:
                        // No dialog is shown here. Progress is shown again while
                        // AppState.Holder.resendToken runs for this email, and stays up until
                        // another event hides it.
                        this.progressDialog.post(this.progressDialog.showRunnable);
                        if (AppState.Holder.instance == null) {
                            AppState.Holder.instance = new AppState.Holder();
                        }
                        AppState.Holder.resendToken(this.email);
                        return;
                    case 1323:
                        DialogFactory.showDialog(this, getString(2131690050), getString(2131689934), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                ForgotPasswordActivity.this.finish();
                            }
                        });
                        return;
                    case 1327:
                        // Unlike the other known codes, this one leaves the screen open so the
                        // user can try again.
                        DialogFactory.showDialog(this, getString(2131690050), getString(2131690247), getString(2131690049), null, null);
                        return;
                    case 1328:
                        DialogFactory.showDialog(this, getString(2131690050), getString(2131690245), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                ForgotPasswordActivity.this.finish();
                            }
                        });
                        return;
                    default:
                        DialogFactory.showDialog(this, getString(2131690050), event.errorCode, event.errorMessage, "").setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                // The screen closes only if no code was ever obtained. Otherwise
                                // the user can correct the entry and retry.
                                if (ForgotPasswordActivity.this.continuation == null) {
                                    ForgotPasswordActivity.this.finish();
                                }
                            }
                        });
                        return;
                }
            // result of confirming the new password
            case 1553:
                this.progressDialog.post(this.progressDialog.hideRunnable);
                if (event.success) {
                    // After the dismissal, a saved session means the new password is stored and
                    // the screen closes. Without one, the sign-in screen opens instead.
                    DialogFactory.showDialog(this, getString(2131690078), getString(2131690079), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            if (AppState.Holder.instance == null) {
                                AppState.Holder.instance = new AppState.Holder();
                            }
                            if (AppState.Holder.hasSavedSession()) {
                                MemberPreference.setUserPassword(ForgotPasswordActivity.this.newPassword);
                                ForgotPasswordActivity.this.finish();
                                return;
                            }
                            SignInNavigator.openSignIn(ForgotPasswordActivity.this);
                        }
                    });
                    return;
                }
                // These codes follow the 1552 handling, except that 1320 always shows one message
                // and the default shows only the code without closing the screen.
                switch (event.errorCode) {
                    case 1320:
                        DialogFactory.showDialog(this, getString(2131690050), getString(2131689529), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                ForgotPasswordActivity.this.finish();
                            }
                        });
                        return;
                    case 1321:
                        this.progressDialog.post(this.progressDialog.showRunnable);
                        if (AppState.Holder.instance == null) {
                            AppState.Holder.instance = new AppState.Holder();
                        }
                        AppState.Holder.resendToken(this.email);
                        return;
                    case 1323:
                        DialogFactory.showDialog(this, getString(2131690050), getString(2131689934), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                ForgotPasswordActivity.this.finish();
                            }
                        });
                        return;
                    case 1327:
                        DialogFactory.showDialog(this, getString(2131690050), getString(2131690247), getString(2131690049), null, null);
                        return;
                    case 1328:
                        DialogFactory.showDialog(this, getString(2131690050), getString(2131690245), getString(2131690049), null, new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                ForgotPasswordActivity.this.finish();
                            }
                        });
                        return;
                    default:
                        DialogFactory.showDialog(this, getString(2131690050), event.errorCode, "", "");
                        return;
                }
        }
    }
}
