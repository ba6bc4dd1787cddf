/*
 * Runs the launch screen: it checks for Bluetooth LE support and fine-location permission, then
 * either resumes a saved session straight into LandingActivity or shows a sliding welcome and
 * login panel. Two inner click listeners start Facebook and Google sign-in. Their results come
 * back through onActivityResult, are forwarded to those helpers, and reach onMessageEvent over
 * EventBus, which only receives events while the activity is resumed. A successful federated
 * result submits a procedure to CommandDispatcher. The resulting ConnectResultEvent either opens
 * LandingActivity or clears member preferences and shows the splash again. The permission dialogs
 * chain through the three dismiss listeners and request codes 394 and 638.
 */
package co.elvotor.sesame.home;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import co.elvotor.sesame.R;
import co.elvotor.sesame.network.response.Federated;

import java.util.List;

import app.sesame.AppState;
import app.sesame.ApiClient;
import app.sesame.AppPreference;
import app.sesame.BaseActivity;
import app.sesame.BleManager;
import app.sesame.CognitoManager;
import app.sesame.CommandDispatcher;
import app.sesame.DeviceStateMachineManager;
import app.sesame.DialogFactory;
import app.sesame.ConnectResultEvent;
import app.sesame.FacebookLogin;
import app.sesame.GoogleSignInManager;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import app.sesame.ActivityPermissionListener;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.NetUtilities;
import app.sesame.PermissionContract;
import app.sesame.Procedure;
import app.sesame.ResultEvent;
import app.sesame.SignInNavigator;
import app.sesame.SignUpActivity;
import app.sesame.SyncCallback;
import app.sesame.JsonRequester;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchingActivity extends BaseActivity {

    /**
     * Click handler that shows a no-network dialog when offline and otherwise starts a new
     * Facebook login.
     */
    class DeviceSyncClickListener implements View.OnClickListener {
        private LaunchingActivity activity = LaunchingActivity.this;

        @Override
        public final void onClick(View view) {
            if (!NetUtilities.isNetworkAvailable(activity)) {
                DialogFactory.showDialog(activity, activity.getString(2131689933), activity.getString(2131690042), activity.getString(2131690049), null, null);
                return;
            }
            positiveClick();
        }

        /**
         * Logs out of any existing Facebook session first, then validates
         * FacebookLogin.permissions and builds a login request from them. It starts the login with
         * a callback bound to this activity. The ActivityPermissionListener registered on
         * loginHandle gets the outcome after onActivityResult forwards the activity result to
         * loginHandle.
         */
        private void positiveClick() {
            FacebookLogin facebookLogin = FacebookLogin.getInstance();
            FacebookLogin.logout();
            AppState accessIdHelper = AppState.getInstance();
            List<String> list = FacebookLogin.permissions;
            AppState.validateReadPermissions(list);
            PermissionContract.PermissionRequest permissionRequest = accessIdHelper.createLoginRequest(list);
            accessIdHelper.startLogin(new AppState.PermissionCallback(this.activity), permissionRequest);
            AppState.getInstance().registerCallback(facebookLogin.loginHandle, new ActivityPermissionListener(facebookLogin, activity));
        }
    }

    /**
     * Click handler with the same offline check as the sync button; online, it starts Google
     * sign-in.
     */
    class DeviceAddClickListener implements View.OnClickListener {
        private LaunchingActivity activity = LaunchingActivity.this;

        @Override
        public final void onClick(View view) {
            if (!NetUtilities.isNetworkAvailable(activity)) {
                DialogFactory.showDialog(activity, activity.getString(2131689933), activity.getString(2131690042), activity.getString(2131690049), null, null);
                return;
            }
            positiveClick();
        }

        /**
         * The shared GoogleSignInManager is created on first use. If there is no sign-in client,
         * or if launching the intent throws, no sign-in starts. Instead a failed ResultEvent is
         * posted with request code 1570, the value onMessageEvent checks for.
         */
        private void positiveClick() {
            if (GoogleSignInManager.instance == null) {
                GoogleSignInManager.instance = new GoogleSignInManager();
            }
            GoogleSignInManager instance = GoogleSignInManager.instance;
            Activity activity = this.activity;
            ResultEvent resultEvent;
            Intent signInIntent;
            if (instance.signInClient == null) {
                resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1570;
                resultEvent.success = false;
                EventBus.getDefault().post(resultEvent);
                return;
            }
            if (instance.signInClient != null) {
                GoogleSignInClient client = instance.signInClient;
                // Signing out clears the previously chosen account, so the sign-in intent asks
                // again instead of reusing it.
                client.signOut();
            }
            signInIntent = instance.signInClient.getSignInIntent();
            try {
                // The result comes back through onActivityResult, which forwards every result to
                // GoogleSignInManager.onActivityResult.
                activity.startActivityForResult(signInIntent, 0x00000258);
            } catch (Exception e) {
                ResultEvent event = new ResultEvent<>();
                event.requestCode = 1570;
                event.success = false;
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Spin animation run on contentView while a federated login is in progress; onResume uses
     * hasStarted() to tell whether one was ever begun.
     */
    private Animation spinAnimation;

    /**
     * Display width in pixels, used as the off-screen X offset for whichever panel is hidden; e.g.
     * on a 1080 px wide screen the login panel waits at X = 1080.
     */
    private int panelOffset;

    /**
     * Its text also records the panel state: the first string means the welcome panel is showing,
     * and any other text means the login panel is.
     */
    private TextView toggleText;

    private View welcomePanel;

    private View loginPanel;

    /**
     * enterApp fades splashView in, contentView carries the spin animation, and logoView slides up
     * once when the screen is created.
     */
    private View splashView;
    private View contentView;
    private View logoView;

    /**
     * Back first slides the login panel out and the welcome panel back in, restoring the first
     * toggle text. It leaves the activity only when the welcome panel is already showing.
     */
    @Override
    public void onBackPressed() {
        if (!toggleText.getText().toString().equals(getString(2131689628))) {
            toggleText.setText(2131689628);
            welcomePanel.animate().translationX(0).setDuration(1000).start();
            loginPanel.animate().translationX(panelOffset).setDuration(1000).start();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the UI and then decides whether to enter. Without Bluetooth LE, the activity ends
     * after a dialog. Without fine-location permission on API 23+, a dialog leads to the
     * permission request. Otherwise enterApp runs at once; both dialog branches return before
     * reaching it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(2131755014);
        super.onCreate(savedInstanceState);
        setContentView(2131427375);
        toggleText = findViewById(R.id.toggle_text);
        loginPanel = findViewById(R.id.login_panel);
        panelOffset = DialogFactory.getDisplaySize(this).x;
        // The login panel starts one full screen width to the right, out of view.
        loginPanel.setTranslationX(panelOffset);
        welcomePanel = findViewById(R.id.welcome_panel);
        splashView = findViewById(R.id.splash);
        // The splash starts fully transparent; enterApp later fades it in.
        splashView.setAlpha(0);
        contentView = findViewById(R.id.content);
        logoView = findViewById(R.id.logo);

        // Start the logo half a navigation bar lower when the device shows one
        Resources resources = this.getResources();
        int res = 0;
        // The framework bool and dimen are looked up by name; an id of 0 means the resource does
        // not exist, which leaves the offset at 0.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            // id is reused for the height lookup. E.g. a 126 px bar gives res = 126, so the logo
            // starts 63 px lower (integer halving) and rises to 0 over 1000 ms.
            res = (resources.getBoolean(id) && (id = resources.getIdentifier("navigation_bar_height", "dimen", "android")) > 0) ? resources.getDimensionPixelSize(id) : 0;
        }
        logoView.setTranslationY(res / 2);
        logoView.animate().setDuration(1000).translationY(0);


        final LaunchingActivity activity = this;
        toggleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the panels by moving both by panelOffset in opposite directions over 1000
                // ms. With a width of 1080, welcome goes from 0 to -1080 while login goes from
                // 1080 to 0; the else branch reverses this.
                if (toggleText.getText().toString().equals(getString(2131689628))) {
                    toggleText.setText(2131689629);
                    welcomePanel.animate().translationX(-panelOffset).setDuration(1000).start();
                    loginPanel.animate().translationX(0).setDuration(1000).start();
                } else {
                    toggleText.setText(2131689628);
                    welcomePanel.animate().translationX(0).setDuration(1000).start();
                    loginPanel.animate().translationX(panelOffset).setDuration(1000).start();
                }
            }
        });

        findViewById(R.id.create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignUpActivity.start(activity);
            }
        });

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CognitoManager.instance == null) {
                    CognitoManager.instance = new CognitoManager();
                }
                SignInNavigator.openSignIn(activity);
            }
        });

        findViewById(R.id.btn_device_sync).setOnClickListener(new DeviceSyncClickListener());
        findViewById(R.id.btn_device_add).setOnClickListener(new DeviceAddClickListener());

        // Loaded before the BLE and permission checks that can return early, because onResume
        // reads spinAnimation even when onCreate stopped at a dialog.
        spinAnimation = AnimationUtils.loadAnimation(this, 2130771993);
        if (BleManager.instance == null) {
            BleManager.instance = new BleManager();
        }
        // A device without Bluetooth LE gets a dialog whose dismissal finishes the activity, and
        // the rest of onCreate is skipped.
        if (!BleManager.instance.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            String title = this.getString(2131690050);
            String message = this.getString(2131689958);
            DialogInterface.OnDismissListener finishOnDismissListener = new FinishOnDismissListener(this);
            DialogFactory.showDialog(this, title, message, this.getString(2131690049), null, finishOnDismissListener);
            return;
        }

        boolean permissionGranted = true;
        // Below API 23, permissions are granted at install time, so the check is skipped and
        // permissionGranted stays true.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }
        if (!permissionGranted) {
            String title = this.getString(2131689963);
            String message = this.getString(2131689965);
            // Dismissing this dialog requests the permission with code 394; the flow continues in
            // onRequestPermissionsResult.
            DialogInterface.OnDismissListener onDismissListener = new RequestPermissionListener(this);
            DialogFactory.showDialog(this, title, message, this.getString(2131690049), null, onDismissListener);
            return;
        }
        enterApp();
    }

    /**
     * Registers with EventBus here and unregisters in onPause, so events only arrive while this
     * activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // If a spin was ever started, a federated login was begun earlier, so entry runs again.
        // That either resumes a saved session or brings the splash back.
        if (spinAnimation.hasStarted()) {
            enterApp();
        }

        // Results that FacebookLogin and GoogleSignInManager stored while this activity was not
        // registered are posted now, then cleared so each one is delivered only once.
        FacebookLogin facebookLogin = FacebookLogin.getInstance();
        if (facebookLogin.pendingResult != null) {
            EventBus.getDefault().post(facebookLogin.pendingResult);
        }
        facebookLogin.pendingResult = null;

        if (GoogleSignInManager.instance == null) {
            GoogleSignInManager.instance = new GoogleSignInManager();
        }
        GoogleSignInManager instance = GoogleSignInManager.instance;
        if (instance.pendingResponse != null) {
            EventBus.getDefault().post(instance.pendingResponse);
        }
        instance.pendingResponse = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

    }

    /**
     * Runs on the main thread and dispatches on event.code. Code 769 is treated as a ResultEvent
     * and acted on only for request code 1570. Codes 1305 and 1326 are treated as
     * ConnectResultEvent outcomes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        switch (event.code) {
            case 769:
                ResultEvent resultEvent = (ResultEvent) event;
                if (resultEvent.requestCode == 1570) {
                    if (resultEvent.success) {
                        Federated federated = (Federated) resultEvent.result;
                        String providerName = federated.provider;
                        String token = federated.id_token;
                        // The network check comes before any UI change, so when offline the splash
                        // stays visible and no spinner starts.
                        if (!NetUtilities.isNetworkAvailable(this)) {
                            DialogFactory.showDialog(this, getString(2131689933), getString(2131690042), getString(2131690049), null, null);
                            return;
                        }
                        // Hides the splash and spins the content while login runs; the failure
                        // branches below restore both.
                        splashView.setVisibility(View.GONE);
                        contentView.startAnimation(spinAnimation);
                        if (AppState.Holder.instance == null) {
                            AppState.Holder.instance = new AppState.Holder();
                        }
                        // A missing provider or token is logged and reported as a failed
                        // ConnectResultEvent, and no procedure is submitted.
                        if (providerName == null) {
                            Logger.error("UserManager", "loginFederated providerName required");
                            ConnectResultEvent failure = new ConnectResultEvent(1326);
                            failure.success = false;
                            failure.code = 1325;
                            EventBus.getDefault().post(failure);
                            return;
                        }
                        if (token == null) {
                            Logger.error("UserManager", "loginFederated token required");
                            ConnectResultEvent failure = new ConnectResultEvent(1326);
                            failure.success = false;
                            failure.code = 1325;
                            EventBus.getDefault().post(failure);
                            return;
                        }
                        // A new Federated is built from the two checked values and sent through
                        // the shared CommandDispatcher as the payload of procedure context 28.
                        Federated federated1 = new Federated(providerName, token);
                        Procedure.ProcedureContext procedureContext = new Procedure.ProcedureContext<>(28);
                        procedureContext.payload = federated1;
                        if (CommandDispatcher.instance == null) {
                            CommandDispatcher.instance = new CommandDispatcher();
                        }
                        CommandDispatcher.instance.submitProcedure(procedureContext);
                    } else {
                        // Falls back to a generic string when the error message is null or empty.
                        String text = resultEvent.errorMessage != null && !resultEvent.errorMessage.isEmpty() ? resultEvent.errorMessage : this.getString(2131689740);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 1305:
                // On success, unlocks all device state machines and replaces this screen with
                // LandingActivity. On failure, it wipes member preferences, restores the splash,
                // stops the spinner and shows a dialog chosen by message.code.
                ConnectResultEvent message = (ConnectResultEvent) event;
                if (message.success) {
                    if (DeviceStateMachineManager.instance == null) {
                        DeviceStateMachineManager.instance = new DeviceStateMachineManager();
                    }
                    DeviceStateMachineManager.instance.unlockAll();
                    LandingActivity.startLanding(this);
                    finish();
                    return;
                } else {
                    // MemberPreference must have been initialised beforehand; if it was not, this
                    // throws instead of skipping the clear.
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    MemberPreference.preferences.edit().clear().apply();
                    // ThreadMode.MAIN already puts this handler on the UI thread, so runOnUiThread
                    // runs the runnable immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            splashView.setVisibility(View.VISIBLE);
                            contentView.clearAnimation();
                        }
                    });
                    switch (message.code) {
                        case 1303:
                            DialogFactory.showDialog(this, getString(2131690050), getString(2131689867), getString(2131690049), null, null);
                            break;
                        case 1305:
                            DialogFactory.showDialog(this, getString(2131690050), getString(2131689985), getString(2131690049), null, null);
                            break;
                        default:
                            // Any other code goes to the DialogFactory overload that takes the
                            // code itself.
                            DialogFactory.showDialog(this, getString(2131690050), message.code, "", "");
                    }
                }
                break;
            case 1326:
                // On success, reads the stored user id (an empty string if none) and the member
                // password, calls onlineLogin with them, and then calls autoLogin.
                message = (ConnectResultEvent) event;
                if (message.success) {
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    if (AppPreference.preferences == null) {
                        throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    String lastSignInUserId = AppPreference.preferences.getString("last_Oauth_USER_ID", "");
                    Logger.info("UserManager", "onlineLogin[+].");

                    if (lastSignInUserId == null) {
                        Logger.error("UserManager", "onlineLogin userId required");
                    } else {
                        AppState.Holder.onlineLogin(lastSignInUserId, MemberPreference.getUserPassword());
                    }
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    // autoLogin runs whether or not onlineLogin was called above.
                    AppState.Holder.autoLogin();
                    return;
                } else {
                    // The failure path mirrors the 1305 branch but maps codes 1325 and 1330; the
                    // 1330 message has message.errorMessage inserted into its text.
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    MemberPreference.preferences.edit().clear().apply();
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            splashView.setVisibility(View.VISIBLE);
                            contentView.clearAnimation();
                        }
                    });
                    switch (message.code) {
                        case 1325:
                            DialogFactory.showDialog(this, this.getString(2131690050), this.getString(2131689578), this.getString(2131690049), null, null);
                            break;
                        case 1330:
                            DialogFactory.showDialog(this, this.getString(2131690050), this.getString(2131689988, message.errorMessage), this.getString(2131690049), null, null);
                            break;
                        default:
                            DialogFactory.showDialog(this, this.getString(2131690050), message.code, "", "");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the answer to the code-394 request. A first result of 0 (PERMISSION_GRANTED) enters
     * the app. A denial where a rationale may still be shown gets a dialog that finishes the
     * activity. A denial without one, as after a permanent refusal, gets a dialog whose dismissal
     * opens app settings with code 638.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0x0000018A: // 394
                // An empty grantResults array, which Android returns when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    enterApp();
                    return;
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                        String title = getString(2131689962);
                        String message = getString(2131689957);
                        DialogInterface.OnDismissListener onDismissListener = new FinishOnDismissListener(this);
                        DialogFactory.showDialog(this, title, message, getString(2131690049), null, onDismissListener);
                        return;
                    }
                    String title = getString(2131689962);
                    String message = getString(2131689960);
                    DialogInterface.OnDismissListener onDismissListener = new OpenSettingsListener(this);
                    DialogFactory.showDialog(this, title, message, getString(2131690049), null, onDismissListener);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles returns from other screens, then passes every result, whatever its code, to the
     * Facebook handle and to GoogleSignInManager so they can process their own request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // For code 100, this screen closes once a saved session exists.
            case 0x00000064: // 100
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (AppState.Holder.hasSavedSession()) {
                    finish();
                }
                break;
            // Code 638 is the return from app settings. The permission is checked again: if still
            // denied, a dialog finishes the activity; if granted, the app is entered.
            case 0x0000027E: // 638
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Logger.info("LaunchingActivity", "onActivityResult: denied");
                        String title = this.getString(2131689962);
                        String message = this.getString(2131689957);
                        DialogInterface.OnDismissListener finishOnDismissListener = new FinishOnDismissListener(this);
                        DialogFactory.showDialog(this, title, message, this.getString(2131690049), null, finishOnDismissListener);
                        // break only leaves the switch; the result is still forwarded to both
                        // sign-in helpers below.
                        break;
                    }
                    this.enterApp();
                }
                break;
            default:
                break;
        }

        FacebookLogin.getInstance().loginHandle.onActivityResult(requestCode, resultCode, intent);

        if (GoogleSignInManager.instance == null) {
            GoogleSignInManager.instance = new GoogleSignInManager();
        }
        GoogleSignInManager.instance.onActivityResult(requestCode, intent);
    }

    /**
     * With a saved session, logs in automatically, unlocks all device state machines and moves to
     * LandingActivity. Otherwise it sends a request with an empty user_id through JsonRequester
     * using the shared SyncCallback, then stops the spinner and brings in the splash.
     */
    private void enterApp() {
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (AppState.Holder.hasSavedSession()) {
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            AppState.Holder.autoLogin();
            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            DeviceStateMachineManager.instance.unlockAll();
            LandingActivity.startLanding(this);
            finish();
            return;
        }
        if (SyncCallback.instance == null) {
            SyncCallback.instance = new SyncCallback();
        }
        SyncCallback callback = SyncCallback.instance;
        try {
            JSONObject request = new JSONObject();
            request.put("user_id", "");
            JsonRequester.send(request, callback);
        } catch (JSONException e) {
            // A JSON error is only printed, and the splash is still shown afterwards.
            e.printStackTrace();
        }
        contentView.clearAnimation();
        splashView.setVisibility(View.VISIBLE);
        // The splash starts below its place: e.g. a 1920 px tall display and a top of 1200 give an
        // offset of 720. After a 1000 ms delay, it rises to 0 and fades to full alpha over 1000
        // ms.
        splashView.setTranslationY(DialogFactory.getDisplaySize(this).y - splashView.getTop());
        splashView.animate().setDuration(1000).setStartDelay(1000).alpha(1).translationY(0);

    }

    /**
     * Static launcher that adds the given intent flags before starting this activity from the
     * caller.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LaunchingActivity.class);
        intent.addFlags(268468224);
        activity.startActivity(intent);
    }
}
