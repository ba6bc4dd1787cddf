/*
 * Sign-up screen that collects first name, last name, email and password, validates them on the
 * form, and submits a sign-up request to a Cognito user pool. onSignUpPressed marks every invalid
 * field at once, checks connectivity, shows the progress view, saves the credentials to
 * preferences and starts the background request. onMessageEvent handles ResultEvents with request
 * code 1555 on the main thread while the activity is resumed. Success opens the verification
 * screen with the email, and a failure shows a dialog chosen by error code.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.support.design.widget.TextInputLayout;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpActivity extends BaseActivity {
    private String email;
    private EditText emailField;
    private TextInputLayout emailLayout;
    private EditText firstNameField;
    private TextInputLayout firstNameLayout;
    private EditText lastNameField;
    private TextInputLayout lastNameLayout;
    private EditText passwordField;
    private String password;
    private TextInputLayout passwordLayout;
    /**
     * Shown when the request starts and hidden when a 1555 result arrives, through runnables
     * posted to the view.
     */
    private ContentView progressHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        this.firstNameField = (EditText) findViewById(R.id.first_name_field);
        this.lastNameField = (EditText) findViewById(R.id.last_name_field);
        this.emailField = (EditText) findViewById(R.id.email_edit);
        this.passwordField = (EditText) findViewById(R.id.password_edit);
        this.firstNameLayout = (TextInputLayout) findViewById(R.id.first_name_field_layout);
        this.lastNameLayout = (TextInputLayout) findViewById(R.id.last_name_field_layout);
        this.emailLayout = (TextInputLayout) findViewById(R.id.email_edit_layout);
        this.passwordLayout = (TextInputLayout) findViewById(R.id.password_edit_layout);
        this.progressHandler = (ContentView) findViewById(R.id.progress_view_sign_up);
        View rootView = findViewById(16908290);
        if (rootView != null) {
            final SignUpActivity signUpActivity = this;
            // Tapping the background hides the soft keyboard.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    DialogFactory.hideKeyboard(signUpActivity);
                }
            });
        }
        final SignUpActivity signUpActivity2 = this;
        // The keyboard action with id 6 on the password field submits the form as the button does;
        // returning false leaves the event unconsumed.
        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 6) {
                    signUpActivity2.onSignUpPressed(v);
                }
                return false;
            }
        });
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_sign_up;
    }

    /**
     * Plays the back transition on every finish, whatever closes the activity.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_back_enter, R.anim.anim_back_exit);
    }

    /**
     * Validates all four fields before sending anything. Each failing check sets an error on its
     * layout and clears ok, and each passing one clears any earlier error, so all problems show
     * together.
     */
    public void onSignUpPressed(View view) {
        DialogFactory.hideKeyboard(this);
        // Spaces are removed and letters lowercased, so "Ab C" becomes "abc"; this normalised form
        // is what gets saved, sent and passed to verification.
        this.email = this.emailField.getText().toString().replace(" ", "").toLowerCase();
        this.password = this.passwordField.getText().toString();
        String firstName = this.firstNameField.getText().toString();
        String lastName = this.lastNameField.getText().toString();
        boolean ok = true;
        if (firstName.trim().isEmpty()) {
            ok = false;
            this.firstNameLayout.setError(getString(R.string.first_name_required));
        } else {
            this.firstNameLayout.setError(null);
        }
        if (lastName.trim().isEmpty()) {
            ok = false;
            this.lastNameLayout.setError(getString(R.string.last_name_required));
        } else {
            this.lastNameLayout.setError(null);
        }
        if (this.email.trim().isEmpty()) {
            ok = false;
            this.emailLayout.setError(getString(R.string.email_required));
        } else if (!Pattern.compile("(.+)@(.+)").matcher(this.email).find()) {
            ok = false;
            this.emailLayout.setError(getString(R.string.invalid_email));
        } else {
            this.emailLayout.setError(null);
        }
        // The empty check trims, but the length check counts raw characters: six spaces fail as
        // required, while "ab cd " has six characters and passes. Five characters fail as too
        // short.
        if (this.password.trim().isEmpty()) {
            ok = false;
            this.passwordLayout.setError(getString(R.string.password_required));
        } else {
            int length = this.password.length();
            // Lazily creates the shared AppState.Holder; the same guard repeats before the profile
            // update.
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (length < 6) {
                ok = false;
                this.passwordLayout.setError(getString(R.string.password_too_short));
            } else {
                this.passwordLayout.setError(null);
            }
        }
        if (ok) {
            // Without a connection a dialog is shown and nothing is saved or sent; the progress
            // view is never shown.
            if (!NetUtilities.isNetworkAvailable(this)) {
                DialogFactory.showDialog(this, getString(R.string.no_connection), getString(R.string.turn_on_connection), getString(R.string.ok), null, null);
                return;
            }
            ContentView contentView = this.progressHandler;
            contentView.post(contentView.showRunnable);
            // Email and password are stored before the request is sent, so they stay stored even
            // if sign-up later fails.
            AppPreference.saveEmail(this.email);
            MemberPreference.setUserPassword(this.password);
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            String signUpEmail = this.email;
            String signUpPassword = this.password;
            // Each missing value posts a failed ResultEvent with request code 1555 and error 1325.
            // onMessageEvent then hides the progress view and, since 1325 has no case of its own,
            // shows the generic error dialog with that code.
            if (signUpEmail == null) {
                Logger.log("UserManager", "signUp email required");
                ResultEvent resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1555;
                resultEvent.success = false;
                resultEvent.errorCode = 1325;
                EventBus.getDefault().post(resultEvent);
                return;
            }
            if (signUpPassword == null) {
                Logger.log("UserManager", "signUp password required");
                ResultEvent resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1555;
                resultEvent.success = false;
                resultEvent.errorCode = 1325;
                EventBus.getDefault().post(resultEvent);
                return;
            }
            if (firstName == null) {
                Logger.log("UserManager", "signUp firstName required");
                ResultEvent resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1555;
                resultEvent.success = false;
                resultEvent.errorCode = 1325;
                EventBus.getDefault().post(resultEvent);
                return;
            }
            if (lastName == null) {
                Logger.log("UserManager", "signUp lastName required");
                ResultEvent resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1555;
                resultEvent.success = false;
                resultEvent.errorCode = 1325;
                EventBus.getDefault().post(resultEvent);
                return;
            }
            // The local profile gets the names before the remote request is made, whatever its
            // outcome.
            AppState.Holder.updateProfileWithNames(signUpEmail, firstName, lastName);
            if (CognitoManager.instance == null) {
                CognitoManager.instance = new CognitoManager();
            }
            CognitoManager cognitoHelper = CognitoManager.instance;
            // email, given_name and family_name are standard user pool attribute names.
            CognitoUserAttributes attributes = new CognitoUserAttributes();
            attributes.addAttribute("email", signUpEmail);
            attributes.addAttribute("given_name", firstName);
            attributes.addAttribute("family_name", lastName);
            CognitoUserPool pool = cognitoHelper.userPool;
            SignUpCallback handler = new SignUpCallback(cognitoHelper, signUpEmail, signUpPassword, signUpEmail, null);
            // sign-up request runs on a background thread
            pool.signUpInBackground(signUpEmail, signUpPassword, attributes, null, handler);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered checks keep register and unregister from running twice; events posted
        // while the activity is paused are not delivered here.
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

    /**
     * Runs on the main thread so it can update views and open dialogs; events with other request
     * codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultEvent resultEvent) {
        switch (resultEvent.requestCode) {
            case 1555:
                ContentView contentView = this.progressHandler;
                // The progress view is hidden for both success and failure before branching.
                contentView.post(contentView.hideRunnable);
                if (resultEvent.success) {
                    if (AnalyticsManager.instance == null) {
                        AnalyticsManager.instance = new AnalyticsManager();
                    }
                    AnalyticsManager.instance.sendSignUpEvent();
                    // Passes the normalised email kept from onSignUpPressed to the verification
                    // screen.
                    SignUpVerifyActivity.start(this, this.email);
                    return;
                }
                // Errors 1323, 1324, 1330 and 1356 get specific messages; any other code goes to
                // showErrorDialog with the code itself.
                switch (resultEvent.errorCode) {
                    case 1323:
                        DialogFactory.showDialog(this, getString(R.string.sign_up_failed), getString(R.string.invalid_email), getString(R.string.ok), null, null);
                        return;
                    case 1324:
                        DialogFactory.showDialog(this, getString(R.string.sign_up_failed), getString(R.string.invalid_password), getString(R.string.ok), null, null);
                        return;
                    case 1330:
                        DialogFactory.showDialog(this, getString(R.string.sign_up_failed), getString(R.string.invalid_firstname), getString(R.string.ok), null, null);
                        return;
                    case 1356:
                        DialogFactory.showDialog(this, getString(R.string.sign_up_failed), getString(R.string.user_exist), getString(R.string.ok), null, null);
                        return;
                    default:
                        DialogFactory.showErrorDialog(this, getString(R.string.sign_up_failed), resultEvent.errorCode, "", "");
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Opens the sign-up screen from the given activity with intent flag 67108864 and the forward
     * transition.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SignUpActivity.class);
        intent.addFlags(67108864);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.anim_forward_enter, R.anim.anim_forward_exit);
    }
}
