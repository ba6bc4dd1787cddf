/*
 * Lets the signed-in user change their password. onCreate reads the stored user id and binds the
 * form fields. onChangePressed validates the input, checks the network, shows a progress view and
 * asks the Cognito user pool to change the password in the background. Outcomes arrive as
 * ResultEvent objects on the EventBus and are handled on the main thread by onMessageEvent, which
 * also covers token and login request codes. Subscription starts in onResume and ends in
 * onDestroy.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.elvotor.sesame.network.response.V1TokenResponse;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangePasswordActivity extends BaseActivity {
    private EditText currentPasswordField;
    private TextInputLayout currentPasswordLayout;
    private EditText newPasswordField;
    private TextInputLayout newPasswordLayout;
    private EditText confirmPasswordField;
    private TextInputLayout confirmPasswordLayout;
    /**
     * Read from the "user_id" preference, which defaults to an empty string. It is shown in the
     * form and used as the Cognito user name.
     */
    private String userId;
    private ContentView progressView;
    /**
     * Kept as a field so the success dialog's dismiss listener can store the new password after
     * the change is confirmed.
     */
    private String newPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_change_password);
        final ChangePasswordActivity activity = this;
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        // Throws at once when MemberPreference has not been initialised, because the user id
        // cannot be read without it.
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        userId = MemberPreference.preferences.getString("user_id", "");
        newPasswordField = findViewById(R.id.new_password_field);
        confirmPasswordField = findViewById(R.id.confirm_password_field);
        currentPasswordField = findViewById(R.id.current_password_field);
        newPasswordLayout = findViewById(R.id.new_password_layout);
        confirmPasswordLayout = findViewById(R.id.confirm_password_layout);
        currentPasswordLayout = findViewById(R.id.current_password_layout);
        progressView = findViewById(R.id.schedule_loading);
        // Tapping any part of the content view outside an input hides the soft keyboard.
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFactory.hideKeyboard(activity);
                }
            });
        }
        TextView userIdTextView = findViewById(R.id.userid_field);
        userIdTextView.setText(userId);
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The keyboard's Done action on the confirmation field submits the form just like
                // the change button. Returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.onChangePressed(textView);
                }
                return false;
            }
        });
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_change_password;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.fade_out);
    }

    /**
     * Validation checks all three fields before returning, so every error shows at once. Example:
     * current "abc", new and confirm "12345" gives a length error on the new password only, and
     * the confirm error is cleared.
     */
    public void onChangePressed(View view) {
        DialogFactory.hideKeyboard(this);
        newPassword = newPasswordField.getText().toString();
        String confirmedPassword = confirmPasswordField.getText().toString();
        String currentPassword = currentPasswordField.getText().toString();
        boolean hasErrors = false;
        // A value made only of whitespace counts as empty, but the length check and the comparison
        // use the untrimmed text, so "  abcd" passes the 6-character minimum.
        if (currentPassword.trim().isEmpty()) {
            hasErrors = true;
            currentPasswordLayout.setError(getString(R.string.err_field_required));
        } else {
            currentPasswordLayout.setError(null);
        }
        if (newPassword.trim().isEmpty()) {
            hasErrors = true;
            newPasswordLayout.setError(getString(R.string.err_field_required));
        } else {
            int length = newPassword.length();
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (length < 6) {
                hasErrors = true;
                newPasswordLayout.setError(getString(R.string.err_invalid_password));
            } else {
                newPasswordLayout.setError(null);
            }
        }
        // Compares the raw strings. Two empty fields count as a match, so only the required error
        // appears on the new password.
        if (!confirmedPassword.equals(newPassword)) {
            hasErrors = true;
            confirmPasswordLayout.setError(getString(R.string.err_passwords_not_to_match));
        } else {
            confirmPasswordLayout.setError(null);
        }
        if (hasErrors) {
            return;
        }
        // Network availability is checked only after local validation has passed, so input errors
        // show even when offline.
        if (!NetUtilities.isNetworkAvailable(this)) {
            DialogFactory.showDialog(this, getString(R.string.dialog_title_error_accounts_list), getString(R.string.err_no_internet), getString(R.string.btn_agree), null, null);
            return;
        }
        // The progress view stays shown until an event with request code 1554 reaches
        // onMessageEvent.
        progressView.post(progressView.showRunnable);
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        String email = userId;
        String password = newPassword;
        // Missing inputs are reported as a request-1554 failure with error code 1325.
        // onMessageEvent has no case for that code, so it reaches the generic error dialog.
        if (email == null) {
            Logger.warn("UserManager", "changePassword email required");
            ResultEvent event = new ResultEvent<>();
            event.requestCode = 1554;
            event.success = false;
            event.errorCode = 1325;
            EventBus.getDefault().post(event);
            return;
        }
        if (currentPassword == null) {
            Logger.warn("UserManager", "changePassword password required");
            ResultEvent event = new ResultEvent<>();
            event.requestCode = 1554;
            event.success = false;
            event.errorCode = 1325;
            EventBus.getDefault().post(event);
            return;
        }
        if (password == null) {
            Logger.warn("UserManager", "changePassword newPassword required");
            ResultEvent event = new ResultEvent<>();
            event.requestCode = 1554;
            event.success = false;
            event.errorCode = 1325;
            EventBus.getDefault().post(event);
            return;
        }
        if (CognitoManager.instance == null) {
            CognitoManager.instance = new CognitoManager();
        }
        CognitoManager cognitoManager = CognitoManager.instance;
        // changePasswordInBackground returns at once; the result is handled later, off this
        // method.
        CognitoUser user = cognitoManager.userPool.getUser(email);
        user.changePasswordInBackground(currentPassword, password, new ChangePasswordCallback(cognitoManager));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onDestroy means results posted while paused
        // are still delivered here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread, so it can update views and show dialogs. Dispatch is by request
     * code, and any code other than 1543, 1545 or 1554 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultEvent resultCode) {
        switch (resultCode.requestCode) {
            // On success, a V1 token is requested with the stored "V2IdToken", or an empty string
            // if none is stored. Failures are ignored.
            case 1543:
                if (resultCode.success) {
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    AppState.Holder.getV1Token("Cognito", MemberPreference.preferences.getString("V2IdToken", ""));
                    return;
                }
                return;
            case 1545:
                if (resultCode.success) {
                    // The result is cast to V1TokenResponse. Only a non-null response that passes
                    // isLegal is used.
                    V1TokenResponse data = (V1TokenResponse) resultCode.result;
                    if (data != null && data.isLegal()) {
                        String sesame_token = data.restful_token;
                        if (MemberPreference.preferences == null) {
                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }
                        // The xmpp token is saved as the user password before onlineLogin, because
                        // onlineLogin reads it back through getUserPassword.
                        MemberPreference.preferences.edit().putString("authorization", sesame_token).apply();
                        MemberPreference.setUserPassword(data.xmpp_token);
                        if (AppState.Holder.instance == null) {
                            AppState.Holder.instance = new AppState.Holder();
                        }
                        String loginUserId = this.userId;
                        Logger.debug("UserManager", "onlineLogin[+].");
                        if (loginUserId == null) {
                            Logger.warn("UserManager", "onlineLogin userId required");
                            return;
                        }
                        AppState.Holder.onlineLogin(loginUserId, MemberPreference.getUserPassword());
                        return;
                    }
                    return;
                }
                return;
            case 1554:
                // The progress view is hidden before the outcome is examined, for success and
                // failure alike.
                progressView.post(progressView.hideRunnable);
                if (resultCode.success) {
                    String title = getString(R.string.dialog_title_success);
                    String message = getString(R.string.msg_alert_password_change_success);
                    // On success, the new password is stored and the activity closed only when the
                    // confirmation dialog is dismissed.
                    DialogFactory.showDialog(this, title, message, getString(R.string.btn_agree), null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            MemberPreference.setUserPassword(newPassword);
                            if (AppState.Holder.instance == null) {
                                AppState.Holder.instance = new AppState.Holder();
                            }
                            if (AppState.Holder.instance == null) {
                                AppState.Holder.instance = new AppState.Holder();
                            }
                            if (MemberPreference.preferences == null) {
                                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                            }
                            MemberPreference.setUserPassword(newPassword);
                            finish();
                        }
                    });
                    return;
                }
                // Codes 1318, 1323, 1324 and 1356 each get their own message. Any other code shows
                // the generic error dialog with the numeric code and the error message.
                switch (resultCode.errorCode) {
                    case 1318:
                        DialogFactory.showDialog(this, getString(R.string.dialog_title_failure), getString(R.string.msg_alert_change_password_failure_1318), getString(R.string.btn_agree), null, null);
                        return;
                    case 1323:
                        DialogFactory.showDialog(this, getString(R.string.dialog_title_failure), getString(R.string.msg_alert_change_password_failure_1323), getString(R.string.btn_agree), null, null);
                        return;
                    case 1324:
                        DialogFactory.showDialog(this, getString(R.string.dialog_title_failure), getString(R.string.err_password_too_short), getString(R.string.btn_agree), null, null);
                        return;
                    case 1356:
                        DialogFactory.showDialog(this, getString(R.string.dialog_title_failure), getString(R.string.msg_alert_change_password_failure_1356), getString(R.string.btn_agree), null, null);
                        return;
                    default:
                        DialogFactory.showErrorDialog(this, getString(R.string.dialog_title_failure), resultCode.errorCode, resultCode.errorMessage, getString(R.string.btn_cancel));
                        return;
                }
        }
    }

    /**
     * Pairs the slide-in-from-right entry animation with the fade-out that finish applies on exit.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ChangePasswordActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.show_from_right, R.anim.fade_in);
    }
}
