/*
 * Drives the email verification screen shown after sign-up. It takes the email from the launching
 * intent, lets the user submit a code or ask for a new one, and shows a progress overlay while
 * requests run. Results arrive as event-bus events, which are received only while the activity is
 * resumed. onMessageEvent reacts by request code: success for 1543 requests a V1 token, success
 * for 1545 stores tokens and starts an online login, and success for 1556 logs in with the stored
 * password. Event 1305 ends on the landing screen or returns to launch.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.support.design.widget.TextInputLayout;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.home.LaunchingActivity;
import co.elvotor.sesame.network.response.V1TokenResponse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpVerifyActivity extends BaseActivity {
    /**
     * Set once in onCreate from the intent extra; every later request and login uses this value.
     */
    private String email;
    private EditText codeInput;
    private TextInputLayout codeLayout;
    private ContentView progressDialog;
    private int tryCount; // 使用者重送認證碼的次數

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_sign_up_verify;
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used by start(), so the screen slides back out to the
        // right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.verificationcode);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // The activity starts with an empty intent.
            this.finish();
            return;
        }
        this.email = bundle.getString("email");
        // A missing or empty email also closes the screen, since confirmSignUp, resendToken and
        // both logins all take it.
        if (this.email == null || this.email.isEmpty()) {
            this.finish();
            return;
        }
        this.codeInput = (EditText) findViewById(R.id.field_verify_code);
        this.codeLayout = (TextInputLayout) findViewById(R.id.input_layout_verify_code);
        this.progressDialog = (ContentView) findViewById(R.id.loadingIndicator);

        TextView resend = (TextView) findViewById(R.id.resend_text);
        // Adds the underline flag while keeping the view's existing paint flags.
        resend.setPaintFlags(resend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // tapping the background dismisses the keyboard
        View rootLayout = findViewById(android.R.id.content);
        if (rootLayout != null) {
            // A click on the content root hides the keyboard. Clicks on child views that handle
            // clicks themselves do not reach this listener.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFactory.hideKeyboard(SignUpVerifyActivity.this);
                }
            });
        }

        TextView emailText = (TextView) findViewById(R.id.email);
        emailText.setText(this.email);

        this.codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done key submits. Returning false leaves the event unconsumed, so the
                // editor still runs its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onVerifyCodePressed(v);
                }
                return false;
            }
        });

        // The resend counter restarts with each new instance, and the pending dialog appears on
        // every creation, including re-creation after a configuration change.
        this.tryCount = 0;
        DialogFactory.showDialog(this, getString(R.string.kverificationpendding), getString(R.string.krequestnotdone), getString(R.string.kok), null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to onResume and onPause, so result events posted while the screen
        // is paused are not delivered to it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    public void onVerifyCodePressed(View v) {
        DialogFactory.hideKeyboard(this);
        boolean isValid = true;
        String code = this.codeInput.getText().toString();
        // Only a blank code is rejected here, and whitespace-only counts as blank. A non-blank
        // code is sent untrimmed, so " 123 " goes out with its spaces.
        if (code.trim().isEmpty()) {
            this.codeLayout.setError(getString(R.string.cognito_UserNotFoundException));
            isValid = false;
        } else {
            // Clearing the error on a valid code removes any message left from an earlier blank
            // submission.
            this.codeLayout.setError(null);
        }
        if (!isValid) return;

        // check network interface
        if (!NetUtilities.isNetworkAvailable(this)) {
            // Without a network the request is not sent and the overlay is not shown.
            DialogFactory.showDialog(this, getString(R.string.klogin), getString(R.string.klogin_network), getString(R.string.kok), null, null);
            return;
        }

        this.progressDialog.setMessage(getString(R.string.kverifying));
        // The overlay appears by posting its runnable to the view. It stays up until a result
        // event posts hideRunnable.
        this.progressDialog.post(this.progressDialog.showRunnable);

        // Nothing is returned here; the outcome arrives later through onMessageEvent.
        CognitoManager.getInstance().confirmSignUp(this.email, code);
    }

    public void onResendCodePressed(View v) {
        DialogFactory.hideKeyboard(this);

        // check network interface
        if (!NetUtilities.isNetworkAvailable(this)) {
            DialogFactory.showDialog(this, getString(R.string.klogin), getString(R.string.klogin_network), getString(R.string.kok), null, null);
            return;
        }

        this.progressDialog.setMessage(getString(R.string.resend_confirmation_code));
        this.progressDialog.post(this.progressDialog.showRunnable);
        // The counter rises before the request is sent, so the first resend reports 1 to
        // analytics.
        this.tryCount++;
        AnalyticsManager.getInstance().sendResendTokenEvent(this.email, this.tryCount);
        AppState.Holder.resendToken(this.email);
    }

    /**
     * Entry point for other screens. It passes the email as the extra that onCreate reads and
     * plays the forward slide.
     */
    public static void start(Activity act, String email) {
        Intent intent = new Intent(act, SignUpVerifyActivity.class);
        intent.putExtra("email", email);
        act.startActivity(intent);
        act.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        // Only event codes 1305 and 769 are handled, and any other event is ignored. Code 769
        // carries a ResultEvent whose requestCode selects the branch.
        switch (event.code) {
            case 1305:
                this.progressDialog.post(this.progressDialog.hideRunnable);
                // The cast assumes every 1305 event is a ConnectResultEvent.
                final ConnectResultEvent connectResultEvent = (ConnectResultEvent) event;
                if (connectResultEvent.success) {
                    // On success the landing screen starts with the forward slide, and then this
                    // screen closes through the overridden finish.
                    LandingActivity.startLanding(SignUpVerifyActivity.this);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    this.finish();
                } else {
                    SignUpVerifyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.post(progressDialog.hideRunnable);
                        }
                    });
                    // On failure the saved login session is restored and the launch screen is
                    // opened, but finish is not called here.
                    AppState.Holder.getInstance().restoreLoginSession();
                    LaunchingActivity.start(SignUpVerifyActivity.this);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
            case 769:
                final ResultEvent resultEvent = (ResultEvent) event;
                switch (resultEvent.requestCode) {
                    // Request 1544 hides the overlay and then shows either a success dialog or an
                    // error dialog. Error 1320 gets its own message; any other code gets the
                    // generic error dialog with the code and message.
                    case 1544: {
                        this.progressDialog.post(this.progressDialog.hideRunnable);
                        if (resultEvent.success) {
                            DialogFactory.showDialog(SignUpVerifyActivity.this, getString(R.string.kthankyou), getString(R.string.kregistrationsuccess), getString(R.string.kok), null, null);
                        } else {
                            switch (resultEvent.errorCode) {
                                case 1320:
                                    DialogFactory.showDialog(SignUpVerifyActivity.this, getString(R.string.news_warning), getString(R.string.cognito_NotAuthorizedException), getString(R.string.kok), null, null);
                                    break;
                                default:
                                    DialogFactory.showErrorDialog(SignUpVerifyActivity.this, getString(R.string.kfailed), resultEvent.errorCode, resultEvent.errorMessage, "");
                                    break;
                            }
                        }
                        break;
                    }
                    case 1543:
                        if (resultEvent.success) {
                            // On success the overlay is left up while the flow continues with a V1
                            // token request that uses the stored V2 id token.
                            AppState.Holder.getV1Token("Cognito", MemberPreference.getV2IdToken());
                            break;
                        }
                        this.progressDialog.post(this.progressDialog.hideRunnable);
                        // Every failure for 1543 clears the stored member preferences before its
                        // message is shown.
                        MemberPreference.clearPreferences();
                        switch (resultEvent.errorCode) {
                            // Codes 1318, 1320, 1323, 1324 and 1356 differ only in their message.
                            // Dismissing the dialog closes this screen and opens sign-in.
                            case 1318: {
                                String message = getString(R.string.news_warning);
                                String ticket = getString(R.string.cognito_AliasExistsException);
                                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SignUpVerifyActivity.this.finish();
                                        SignInNavigator.openSignIn(SignUpVerifyActivity.this);
                                    }
                                };
                                DialogFactory.showDialog(SignUpVerifyActivity.this, message, ticket, getString(R.string.kok), null, onDismissListener);
                                break;
                            }
                            case 1320: {
                                String message = getString(R.string.news_warning);
                                String ticket = getString(R.string.cognito_NotAuthorizedException);
                                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SignUpVerifyActivity.this.finish();
                                        SignInNavigator.openSignIn(SignUpVerifyActivity.this);
                                    }
                                };
                                DialogFactory.showDialog(SignUpVerifyActivity.this, message, ticket, getString(R.string.kok), null, onDismissListener);
                                break;
                            }
                            case 1321: {
                                // Code 1321 shows no dialog. It re-shows the overlay that was just
                                // hidden and requests a new code for the same email. Unlike
                                // onResendCodePressed, it neither increments tryCount nor sends
                                // the analytics event.
                                this.progressDialog.post(this.progressDialog.showRunnable);
                                AppState.Holder.resendToken(this.email);
                                break;
                            }
                            case 1323: {
                                String message = getString(R.string.news_warning);
                                String ticket = getString(R.string.cognito_InvalidLambdaResponseException);
                                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SignUpVerifyActivity.this.finish();
                                        SignInNavigator.openSignIn(SignUpVerifyActivity.this);
                                    }
                                };
                                DialogFactory.showDialog(SignUpVerifyActivity.this, message, ticket, getString(R.string.kok), null, onDismissListener);
                                break;
                            }
                            case 1324: {
                                String message = getString(R.string.news_warning);
                                String ticket = getString(R.string.cognito_InvalidParameterException);
                                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SignUpVerifyActivity.this.finish();
                                        SignInNavigator.openSignIn(SignUpVerifyActivity.this);
                                    }
                                };
                                DialogFactory.showDialog(SignUpVerifyActivity.this, message, ticket, getString(R.string.kok), null, onDismissListener);
                                break;
                            }
                            case 1356: {
                                String message = getString(R.string.news_warning);
                                String ticket = getString(R.string.cognito_TooManyFailedAttemptsException);
                                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SignUpVerifyActivity.this.finish();
                                        SignInNavigator.openSignIn(SignUpVerifyActivity.this);
                                    }
                                };
                                DialogFactory.showDialog(SignUpVerifyActivity.this, message, ticket, getString(R.string.kok), null, onDismissListener);
                                break;
                            }
                            default:
                                // Unlisted codes show the generic warning dialog, which leaves the
                                // user on this screen.
                                DialogFactory.showErrorDialog(SignUpVerifyActivity.this, getString(R.string.news_warning), resultEvent.errorCode, resultEvent.errorMessage, "");
                                break;
                        }
                        break;
                    case 1545: {
                        if (resultEvent.success) {
                            // The cast assumes a 1545 result carries a V1TokenResponse.
                            final V1TokenResponse V1Token = (V1TokenResponse) resultEvent.result;
                            // A successful response that is null or fails isLegal is handled as a
                            // failure: the overlay is hidden and a verification-failed dialog is
                            // shown.
                            if (V1Token == null || !V1Token.isLegal()) {
                                this.progressDialog.post(this.progressDialog.hideRunnable);
                                DialogFactory.showDialog(SignUpVerifyActivity.this, getString(R.string.news_warning), getString(R.string.kverificationfailed), getString(R.string.kok), null, null);
                                break;
                            }
                            // The three tokens are saved before the online login, which reads the
                            // password back from preferences, so this order must hold.
                            MemberPreference.setAuthorization(V1Token.restful_token);
                            MemberPreference.setUserPassword(V1Token.xmpp_token);
                            MemberPreference.setOneSignalToken(V1Token.onesignal_user_id);
                            AppState.Holder.onlineLogin(this.email, MemberPreference.getUserPassword());
                            // The overlay stays visible here, and a later event hides it.
                            AppState.Holder.getInstance().refreshDeviceState();
                        } else {
                            this.progressDialog.post(this.progressDialog.hideRunnable);
                            DialogFactory.showErrorDialog(SignUpVerifyActivity.this, getString(R.string.kfailed), resultEvent.errorCode, resultEvent.errorMessage, "");
                        }
                        break;
                    }
                    case 1556: {
                        if (resultEvent.success) {
                            // save login email
                            AppPreference.saveLastEmail(this.email);
                            String password = MemberPreference.getUserPassword();
                            // getUserPassword must return non-null here, since isEmpty is called
                            // on it directly. An empty password leads to sign-in instead of an
                            // automatic login.
                            if (password.isEmpty()) {
                                SignInNavigator.openSignIn(SignUpVerifyActivity.this);
                            } else {
                                AppState.Holder.passwordLogin(this.email, password);
                            }
                        } else {
                            this.progressDialog.post(this.progressDialog.hideRunnable);
                            switch (resultEvent.errorCode) {
                                case 1320:
                                    DialogFactory.showDialog(this, getString(R.string.news_warning), getString(R.string.cognito_NotAuthorizedException), getString(R.string.kok), null, null);
                                    break;
                                case 1327:
                                    DialogFactory.showDialog(this, getString(R.string.news_warning), getString(R.string.cognito_TooManyRequestsException), getString(R.string.kok), null, null);
                                    break;
                                case 1328:
                                    DialogFactory.showDialog(this, getString(R.string.news_warning), getString(R.string.cognito_InvalidEmailOrPasswordException), getString(R.string.kok), null, null);
                                    break;
                                case 1339:
                                    // Error 1339 is handled like success: the email is saved and
                                    // password login runs with the stored password, without the
                                    // empty-password check used above.
                                    AppPreference.saveLastEmail(this.email);
                                    AppState.Holder.passwordLogin(this.email, MemberPreference.getUserPassword());
                                    break;
                                default:
                                    DialogFactory.showErrorDialog(this, getString(R.string.news_warning), resultEvent.errorCode, resultEvent.errorMessage, "");
                                    break;
                            }
                        }
                        break;
                    }
                }
                break;
        }
    }
}
