/*
 * Drives a login that runs through the Facebook SDK's login activity, and holds the account
 * operations for the current user. AppState is a lazily created singleton: createLoginRequest
 * builds a permission request, startLogin launches FacebookActivity through a Starter (a fragment
 * or an activity), and the activity result comes back through handleLoginResult, which installs
 * the new access token, works out granted and declined permissions and reports to a listener. The
 * nested Holder groups static account operations: saved-session checks, auto login, logout
 * teardown, linking of federated logins, profile sync and server requests. These read the user id
 * and authorization from MemberPreference and report by posting events or enqueueing ApiCallback
 * requests under numeric request codes. A link sets the linking and refreshPending flags, which
 * completeLink and clearRefresh reset later.
 */
package app.sesame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;

import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.ProfileData;
import co.elvotor.sesame.model.PromotionData;
import co.elvotor.sesame.model.UserData;
import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.DeviceResponse;
import co.elvotor.sesame.network.response.Federated;
import co.elvotor.sesame.network.response.FederatedListResponse;
import co.elvotor.sesame.network.response.GatewayListResponse;
import co.elvotor.sesame.network.response.KeychainListResponse;
import co.elvotor.sesame.network.response.UserProfile;
import co.elvotor.sesame.network.response.V1TokenResponse;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FragmentWrapper;
import com.facebook.internal.Validate;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class AppState {

    /**
     * Permission names counted as publish permissions in addition to any name starting with
     * "publish" or "manage"; the set is filled once in the static block and cannot change
     * afterwards.
     */
    private static final Set<String> publishPermissions;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly constructed object.
     */
    private static volatile AppState instance;
    static {
        // The double-brace initializer builds an anonymous HashSet subclass; wrapping it as
        // unmodifiable keeps isPublishPermission's lookup set fixed for the life of the process.
        publishPermissions = Collections.unmodifiableSet(new HashSet<String>() {{
            add("ads_management");
            add("create_event");
            add("rsvp_event");
        }});
    }

    /**
     * Backed by the private preferences file "com.facebook.loginManager"; handleLoginResult writes
     * the express_login_allowed flag here after a successful login.
     */
    public final SharedPreferences preferences;

    AppState() {
        // Throws if the Facebook SDK has not been initialized, so getInstance must not be called
        // before SDK setup; the next line relies on the SDK's application context.
        Validate.sdkInitialized();
        preferences = FacebookSdk.getApplicationContext().getSharedPreferences(
                "com.facebook.loginManager",
                Context.MODE_PRIVATE);
    }

    /**
     * The first null check avoids locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each building an instance.
     */
    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) {
                    instance = new AppState();
                }
            }
        }

        return instance;
    }

    /**
     * Copied into every request built by createLoginRequest, and used by tryStartLoginActivity as
     * the intent action.
     */
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    /**
     * Copied into every request built by createLoginRequest as the audience for granted
     * permissions.
     */
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;

    /**
     * Registers a login callback with the given callback manager.
     *
     * @param callbackManager the callback manager that receives the activity results.
     * @param callback The {@link Listeners.ResultListener} to be called on login results
     */
    public final void registerCallback(
            CallbackManager callbackManager,
            final Listeners.ResultListener<PermissionResult> callback) {
        // Only the SDK's own implementation can register callbacks per request code, so any other
        // CallbackManager is refused with a FacebookException.
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, " +
                    "please use the provided Factory.");
        }

        CallbackManagerImpl callbackManagerImpl = (CallbackManagerImpl) callbackManager;
        // The Login offset gives the request code under which the login activity's result is
        // dispatched. startLogin registers a static callback for the same code with no listener;
        // this callback is the one that carries the caller's listener.
        int requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

        // Captured so the anonymous callback calls handleLoginResult on this instance.
        final AppState self = this;

        CallbackManagerImpl.Callback loginCallback = new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // handleLoginResult always returns true, so the callback manager treats every
                // result for this code as handled.
                return self.handleLoginResult(
                        resultCode,
                        data,
                        callback);
            }
        };
        Validate.notNull(loginCallback, "callback");
        callbackManagerImpl.registerCallback(requestCode, loginCallback);
    }

    /**
     * Turns an activity result into exactly one outcome: token, error or cancel. If data carries a
     * Result, RESULT_OK with SUCCESS yields the token, and RESULT_OK with any other code yields an
     * error built from the result's message. RESULT_CANCELED marks a cancel. With no data,
     * RESULT_CANCELED marks a cancel with code CANCEL. Any other combination falls through to the
     * unexpected-call error below.
     */
    final boolean handleLoginResult(
            int resultCode,
            Intent data,
            Listeners.ResultListener<PermissionResult> callback) {
        // Stays ERROR unless a parsed Result supplies its own code or a dataless cancel sets
        // CANCEL.
        PermissionContract.Result.Code code = PermissionContract.Result.Code.ERROR;
        AccessToken newToken = null;
        FacebookException exception = null;
        boolean isCanceled = false;
        Map<String, String> loggingExtras = null;
        PermissionContract.PermissionRequest originalRequest = null;

        if (data != null) {
            // Result.of may yield null, as the check below allows; the request, code and logging
            // extras then keep their null or ERROR defaults.
            PermissionContract.Result result = PermissionContract.Result.of(
                    data.getParcelableExtra("com.facebook.LoginFragment:Result"));
            if (result != null) {
                originalRequest = result.request;
                code = result.code;
                // A result code other than OK or CANCELED sets neither a token, an error nor a
                // cancel here, so the fallback error below applies.
                if (resultCode == Activity.RESULT_OK) {
                    if (result.code == PermissionContract.Result.Code.SUCCESS) {
                        newToken = result.accessToken;
                    } else {
                        exception = new FacebookAuthorizationException(result.errorMessage);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    isCanceled = true;
                }
                // Error details go to logging whatever the outcome, including on success.
                loggingExtras = result.errorMap;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            isCanceled = true;
            code = PermissionContract.Result.Code.CANCEL;
        }

        // Covers the paths that set nothing, for example RESULT_OK with no data, so the listener
        // still receives an error instead of silence.
        if (exception == null && newToken == null && !isCanceled) {
            exception = new FacebookException("Unexpected call to LoginManager.onActivityResult");
        }

        // Logs before the token is installed and before the listener runs. A null context makes
        // getLoginLogger fall back to the application context, and wasStarted is true because the
        // activity did run.
        logCompleteLogin(
                null,
                code,
                loggingExtras,
                exception,
                true,
                originalRequest);

        // The new token becomes the SDK's current token, and the current profile is reset to null
        // so it no longer describes the previous login.
        if (newToken != null) {
            AccessToken.setCurrentAccessToken(newToken);
            Profile.setCurrentProfile(null);
        }
        if (callback != null) {
            PermissionResult loginResult = null;
            if (newToken != null) {
                // newToken is only set in the branch that also copied result.request into
                // originalRequest.
                Set<String> requestedPermissions = originalRequest.permissions;
                Set<String> grantedPermissions = new HashSet<>(newToken.getPermissions());

                // On a re-request, granted is narrowed to what was asked. Example: requested
                // {email, user_friends}, token holds {public_profile, email}. A re-request gives
                // granted {email} and declined {user_friends}. A first login gives granted
                // {public_profile, email} and declined {user_friends}.
                if (originalRequest.isRerequest) {
                    grantedPermissions.retainAll(requestedPermissions);
                }

                Set<String> declinedPermissions = new HashSet<>(requestedPermissions);
                declinedPermissions.removeAll(grantedPermissions);

                loginResult = new PermissionResult(newToken, grantedPermissions, declinedPermissions);

            }

            // No callback is invoked when canceled or when the result's permission set is empty
            if (!isCanceled && (loginResult == null || loginResult.grantedPermissions.size() != 0)) {
                // An error always wins: when exception is set, newToken is null, so loginResult is
                // null and the guard above lets the error through.
                if (exception != null) {
                    callback.onError(exception);

                } else if (newToken != null) {

                    // The flag is written only on a successful login with a listener present;
                    // apply stores it asynchronously, so the listener may run before the write
                    // reaches disk.
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("express_login_allowed", true);
                    editor.apply();

                    callback.onSuccess(loginResult);
                }
            }
        }
        // Always true, whatever the outcome or whether a listener was given.
        return true;
    }

    /**
     * Validation runs first, so a publish permission throws before any request is built or any
     * activity is launched.
     */
    public final void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        FragmentWrapper fragmentWrapper = new FragmentWrapper(fragment);
        validateReadPermissions(permissions);
        PermissionContract.PermissionRequest loginRequest = createLoginRequest(permissions);
        ActivityLauncher.Starter starter = new AppState.FragmentStarter(fragmentWrapper);
        startLogin(starter, loginRequest);
    }

    /**
     * Adapts a FragmentWrapper to ActivityLauncher.Starter. When the wrapper holds a support
     * fragment, the login activity is started from that fragment, so the result returns to it.
     */
    static final class FragmentStarter implements ActivityLauncher.Starter {
        private final FragmentWrapper fragment;

        FragmentStarter(FragmentWrapper fragment) {
            // Rejects a null wrapper at construction instead of failing later at launch time.
            Validate.notNull(fragment, "fragment");
            this.fragment = fragment;
        }

        @Override
        public final void startActivityForResult(Intent intent, int requestCode) {
            // A support fragment launches the activity itself so its own onActivityResult receives
            // the login result.
            if (fragment.getSupportFragment() != null) {
                fragment.getSupportFragment().startActivityForResult(intent, requestCode);
                return;
            }
            ((android.app.Fragment) null).startActivityForResult(intent, requestCode);
        }

        @Override
        public final Activity getActivity() {
            // The activity is taken from the support fragment; startLogin uses it as the context
            // for the login logger.
            if (fragment.getSupportFragment() != null) {
                return fragment.getSupportFragment().getActivity();
            }
            return ((android.app.Fragment) null).getActivity();
        }
    }

    /** Logged in once a login set the login state (1 or 2), until logout clears it. */
    public static boolean isLoggedIn() {
        // The key defaults to 0 when absent, so a fresh install reads as logged out; any nonzero
        // value counts as logged in, not only 1 or 2.
        return MemberPreference.getInstance().getInt("LoginState", 0) != 0;
    }

    /** The connection state of a logged-in user (1 offline, 2 online); a logged-out user stays logged out. */
    public static void setState(int state) {
        // The login check comes first, so this call can change the state of a logged-in user but
        // never moves a logged-out user into a logged-in state.
        if (isLoggedIn()) {
            MemberPreference.setLoginState(state);
        }
    }

    /**
     * A null collection counts as no permissions and passes. Otherwise the first publish
     * permission found throws, e.g. ["email", "publish_actions"] fails naming publish_actions.
     */
    public static void validateReadPermissions(Collection<String> permissions) {
        if (permissions == null) {
            return;
        }
        for (String permission : permissions) {
            if (isPublishPermission(permission)) {
                throw new FacebookException(
                        String.format(
                                "Cannot pass a publish or manage permission (%s) to a request for read authorization",
                                permission));
            }
        }
    }

    /**
     * The prefix tests are case-sensitive: "manage_pages" and "rsvp_event" match, "Publish_x" does
     * not, and null is never a publish permission.
     */
    static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish")
                || permission.startsWith("manage")
                || AppState.publishPermissions.contains(permission));
    }

    /**
     * The permissions are copied into a new set and wrapped unmodifiable, so later changes to the
     * caller's collection cannot reach the request. Null becomes an empty set and duplicates
     * collapse. The random UUID is the authId that ties the start and completion log entries
     * together.
     */
    public final PermissionContract.PermissionRequest createLoginRequest(Collection<String> permissions) {
        PermissionContract.PermissionRequest request =
                new PermissionContract.PermissionRequest(
                        this.loginBehavior,
                        Collections.unmodifiableSet(permissions != null
                                ? new HashSet<String>(permissions)
                                : new HashSet<String>()),
                        this.defaultAudience,
                        FacebookSdk.getApplicationId(),
                        UUID.randomUUID().toString());
        // A request counts as a re-request whenever any access token is current; handleLoginResult
        // then narrows granted permissions to the requested ones.
        request.isRerequest = AccessToken.getCurrentAccessToken() != null;
        return request;
    }

    public final void startLogin(ActivityLauncher.Starter starter, PermissionContract.PermissionRequest request) throws FacebookException {
        // The logger is looked up with the starter's activity; it is null only when neither that
        // nor the application context is available, and then start logging is skipped.
        LoginLogger loginLogger = AppState.Holder.getLoginLogger(starter.getActivity());
        if (loginLogger != null && request != null) {
            loginLogger.logStart(request);
        }

        final AppState self = this;

        // Every launch registers a static callback for the login request code that passes no
        // listener. A result handled through it still installs the token and logs, but there is
        // nobody to notify.
        CallbackManagerImpl.registerStaticCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return self.handleLoginResult(resultCode, data, null);
                    }
                });

        // False means the login activity could not be resolved or started; nothing was launched.
        boolean started = tryStartLoginActivity(starter, request);

        // The failure is logged with wasStarted false and the activity as context, then thrown, so
        // the caller learns of it synchronously instead of through a result.
        if (!started) {
            FacebookException exception = new FacebookException("Log in attempt failed: FacebookActivity could not be started."
                    + " Please make sure you added FacebookActivity to the AndroidManifest.");

            logCompleteLogin(
                    starter.getActivity(),
                    PermissionContract.Result.Code.ERROR,
                    null,
                    exception,
                    /*start activity*/ false,
                    request);
            throw exception;
        }
    }

    /**
     * Completion logging is skipped entirely when no logger can be obtained. A null request gets a
     * diagnostic event in place of a completion entry.
     */
    private static void logCompleteLogin(
            Context context,
            PermissionContract.Result.Code result,
            Map<String, String> resultExtras,
            Exception exception,
            boolean wasStarted,
            PermissionContract.PermissionRequest request) {
        LoginLogger loginLogger =
                AppState.Holder.getLoginLogger(context);
        if (loginLogger == null) {
            return;
        }

        if (request == null) {
            // We don't expect this to happen, but if it does, log an event for diagnostic purposes.
            loginLogger.logEvent(
                    "fb_mobile_login_complete",
                    "Unexpected call to logCompleteLogin with null pendingAuthorizationRequest.", "");
        } else {
            // The only extra logged beside the result is whether the login activity was launched,
            // as "1" or "0".
            Map<String, String> bundle = new HashMap<>();
            bundle.put("try_login_activity", wasStarted ? "1" : "0");
            loginLogger.logCompletion(request.authId, bundle, result, resultExtras, exception);
        }
    }

    /**
     * Builds an explicit intent for FacebookActivity whose action is the login behavior's name.
     * The request, converted by asLoginRequest, goes into a Bundle under "request", and that
     * Bundle is attached as an extra.
     */
    private static boolean tryStartLoginActivity(ActivityLauncher.Starter starter, PermissionContract.PermissionRequest request) {
        Intent intent = new Intent();
        intent.setClass(FacebookSdk.getApplicationContext(), FacebookActivity.class);
        intent.setAction(request.loginBehavior.toString());

        Bundle extras = new Bundle();
        extras.putParcelable("request", request.asLoginRequest());
        intent.putExtra("com.facebook.LoginFragment:Request", extras);

        // No resolvable activity means FacebookActivity is not declared for this app, so the
        // method returns false without trying to launch.
        if (FacebookSdk.getApplicationContext().getPackageManager().resolveActivity(intent, 0)
                == null) {
            return false;
        }

        try {
            // The request code comes from PermissionContract; an ActivityNotFoundException at
            // launch also becomes false so startLogin can log and throw.
            starter.startActivityForResult(intent, PermissionContract.getLoginRequestCode());
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Starter over a plain Activity: the login activity is started from it, so the result returns
     * to that activity's onActivityResult.
     */
    public static final class PermissionCallback implements ActivityLauncher.Starter {
        private final Activity activity;

        public PermissionCallback(Activity activity) {
            Validate.notNull(activity, "activity");
            this.activity = activity;
        }

        @Override
        public final void startActivityForResult(Intent intent, int requestCode) {
            this.activity.startActivityForResult(intent, requestCode);
        }

        @Override
        public final Activity getActivity() {
            return this.activity;
        }
    }
    public static final class Holder {

        /**
         * Shared by every caller; built on the first getLoginLogger call that has a context, and
         * kept from then on.
         */
        private static LoginLogger loginLogger;

        /**
         * Read by the network checks in restoreLoginSession, fetchKeychain, fetchDevice and
         * updateMobileInfo; nothing in this class assigns it, so the caller must set it first.
         */
        public Context context;

        public static Holder instance;

        /**
         * Set by restoreLoginSession to the current time in milliseconds, only once a provider
         * name was found and just before the provider's sign-in call.
         */
        public long lastLoginTime;

        /** UUIDs of the owned and managed Sesames last synced, at most 10. */
        public final java.util.List<String> recentUuids = new java.util.ArrayList<>();

        /** Set while a login is being linked, until the linked list confirms it. */
        private static boolean linking;

        /** Set when the identity pool's logins must be refreshed after a link. */
        private static boolean refreshPending;

        /**
         * Creates the shared Holder on first use and returns the same one afterwards.
         */
        public static Holder getInstance() {
            if (instance == null) {
                instance = new Holder();
            }
            return instance;
        }

        /**
         * Synchronized so at most one logger is created. A null context falls back to the
         * application context; if that is null too, null is returned and callers skip logging.
         * Contexts passed after the first creation are ignored.
         */
        static synchronized LoginLogger getLoginLogger(Context context) {
            if (context == null) {
                context = FacebookSdk.getApplicationContext();
            }
            if (context == null) {
                return null;
            }
            if (loginLogger == null) {
                loginLogger = new LoginLogger(context, FacebookSdk.getApplicationId());
            }
            return loginLogger;
        }

        /**
         * A saved session needs both a non-empty user_id and a non-empty stored password; a
         * missing preferences store throws instead of returning false.
         */
        public static boolean hasSavedSession() {

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            String user_id = MemberPreference.preferences.getString("user_id", "");
            if (user_id.isEmpty()) {
                return false;
            }

            return !MemberPreference.getUserPassword().isEmpty();
        }

        /**
         * A null id is logged and returns before the login state changes. Otherwise the state is
         * set to 1 before the login is sent, and the id is lowercased, e.g. "User@x" is sent as
         * "user@x".
         */
        public static void onlineLogin(String user_id, String user_password) {
            Logger.debug("UserManager", "onlineLogin[+].");
            if (user_id == null) {
                Logger.error("UserManager", "onlineLogin userId required");
                return;
            }

            MemberPreference.setLoginState(1);
            XmppSender.getInstance().login(user_id.toLowerCase(), user_password);
        }

        /**
         * Unlike onlineLogin, the stored user_id is sent as stored, without lowercasing, and the
         * login state is not changed. True means a login was sent, not that it succeeded.
         */
        public static boolean autoLogin() {

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            String user_id = MemberPreference.preferences.getString("user_id", "");
            if (hasSavedSession()) {

                String user_password = MemberPreference.getUserPassword();
                XmppSender.getInstance().login(user_id, user_password);
                return true;
            }
            return false;
        }

        /**
         * The login state is stored for every type. Only type 2 also replaces the user id:
         * last_Oauth_USER_ID when non-empty, else last_user_id, which may itself be empty.
         * Example: last_Oauth_USER_ID "" and last_user_id "a@b" sets the user id to "a@b".
         */
        public static void loginByType(int loginType) {
            MemberPreference.setLoginState(loginType);
            if (loginType == 2) {

                if (AppPreference.preferences == null) {
                    throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                if (!AppPreference.preferences.getString("last_Oauth_USER_ID", "").isEmpty()) {

                    if (AppPreference.preferences == null) {
                        throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }

                    MemberPreference.setUserId(AppPreference.preferences.getString("last_Oauth_USER_ID", ""));
                } else {

                    if (AppPreference.preferences == null) {
                        throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }

                    MemberPreference.setUserId(AppPreference.preferences.getString("last_user_id", ""));
                }
            }
        }

        /**
         * Clears the member preferences first, then tears down in order: sync request, command
         * engine and dispatcher, device state machines, stored promotions, device manager,
         * gateways, selected device, XMPP and MQTT sessions, cached credentials, Cognito session.
         * Each singleton is created if missing, so no step meets a null instance.
         */
        public static void logout() {
            MemberPreference.clearPreferences();

            if (SyncCallback.instance == null) {
                SyncCallback.instance = new SyncCallback();
            }

            SyncCallback callback = SyncCallback.instance;
            try {
                // Sends an empty user_id through the sync requester. A JSONException can only come
                // from put; it is printed and ignored so the rest of the teardown still runs.
                JsonRequester.send(new JSONObject().put("user_id", ""), callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }

            CmdEngine.instance.pauseAll();
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.cancelProcedure();

            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }

            DeviceStateMachineManager.instance.removeAll();
            DeleteQuery.clear(PromotionData.class);

            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }

            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }

            SesameManager.shutdown();

            if (GatewayManager.instance == null) {
                GatewayManager.instance = new GatewayManager();
            }

            if (GatewayManager.instance == null) {
                GatewayManager.instance = new GatewayManager();
            }

            // Both the in-memory gateway list and the stored GatewayData rows are cleared.
            GatewayManager.instance.gateways.clear();
            DeleteQuery.clear(GatewayData.class);

            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }

            // The cast selects the SesameDevice2 overload of setSesame for the null argument.
            SesameManager.instance.setSesame((SesameDevice2)null);

            XmppSender.getInstance().logout();
            MqttManager.getInstance().logout();

            // The credentials provider may never have been created; it is cleared only when
            // present.
            if (CredentialsHolder.credentialsProvider != null) {
                CredentialsHolder.credentialsProvider.clear();
            }

            if (CognitoManager.instance == null) {
                CognitoManager.instance = new CognitoManager();
            }

            CognitoManager.instance.signOut();
        }


        /**
         * A null email or a null password posts the same failed result (request code 1543, error
         * 1325) and returns, so a listener cannot tell which one was missing. Otherwise the login
         * is handed to CognitoManager.
         */
        public static void passwordLogin(String email, String password) {
            if (email == null) {
                Logger.error("UserManager", "passwordLogin email required");
                ResultEvent<AbstractMap<String, Object>> event = new ResultEvent<>();
                event.requestCode = 1543;
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            if (password == null) {
                Logger.error("UserManager", "passwordLogin password required");
                ResultEvent<AbstractMap<String, Object>> event = new ResultEvent<>();
                event.requestCode = 1543;
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            if (CognitoManager.instance == null) {
                CognitoManager.instance = new CognitoManager();
            }

            CognitoManager.instance.login(email, password);
        }

        /**
         * Null provider or token posts a failed result under 1545 with error 1325. Otherwise the
         * provider and id_token go to the token endpoint asynchronously, and ApiCallback reports
         * under the same code 1545.
         */
        public static void getV1Token(String provider, String token) {
            if (provider == null) {
                Logger.error("UserManager", "getV1Token providerName required");
                // post error event
                ResultEvent<AbstractMap<String, Object>> event = new ResultEvent<>();
                event.requestCode = 1545;
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            if (token == null) {
                Logger.error("UserManager", "addFederated token required");
                // post error event
                ResultEvent<AbstractMap<String, Object>> event = new ResultEvent<>();
                event.requestCode = 1545;
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            AbstractMap<String, String> data = new HashMap<>();
            data.put("provider", provider);
            data.put("id_token", token);

            if (CredentialsHolder.service == null) {
                // The service is built on first use and reused by every later call that reads this
                // field.
                CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }

            Call<V1TokenResponse> call = CredentialsHolder.service.getV1Token(data);
            ApiCallback<V1TokenResponse> apiCallback = new ApiCallback<>(V1TokenResponse.class, 1545);
            apiCallback.enqueue(call);
        }

        /**
         * Links a login to the account (procedure 35); the link completes once the linked list
         * has confirmed it.
         */
        public static void saveLogin(String provider, String token) {
            // Both flags are set before addFederated runs, so they stay set even when addFederated
            // rejects a null provider or token; only completeLink and clearRefresh reset them.
            linking = true;
            refreshPending = true;
            addFederated(provider, token);
        }

        public static boolean isLinking() {
            return linking;
        }

        /** Ends a link and fills the profile's missing names from the linked logins. */
        public static void completeLink() {
            // Linking is cleared before the profile sync, so code triggered by the sync sees
            // isLinking as false.
            linking = false;
            syncProfile();
        }

        public static boolean needsRefresh() {
            return refreshPending;
        }

        public static void clearRefresh() {
            refreshPending = false;
        }

        /** Asks for the logins linked to the account; the list reports under event 1559. */
        public static void getLogins() {
            // Uses the separate accountApi field, built on first use, not
            // CredentialsHolder.service.
            if (CredentialsHolder.accountApi == null) {
                CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }
            Call<FederatedListResponse> call = CredentialsHolder.accountApi.getFederated();
            new ApiCallback<>(FederatedListResponse.class, 1559).enqueue(call);
        }

        /** Asks the server to mail an account-deletion code; the result reports under event 1573. */
        public static void requestAccountDelete() {
            // The stored authorization is sent as is; when absent it is the empty string.
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            String authorization = MemberPreference.preferences.getString("authorization", "");
            Call<Void> call = ApiClientHolder.getAccountApi().deleteAccountRequest(authorization);
            new ApiCallback<>(Void.class, 1573).enqueue(call);
        }

        /**
         * A new uuid goes to the front; a uuid already present keeps its position. The list is
         * trimmed from the end to 10, e.g. adding an 11th new uuid drops the oldest entry at index
         * 10.
         */
        public final void addRecentUuid(String uuid) {
            if (!recentUuids.contains(uuid)) {
                recentUuids.add(0, uuid);
            }
            while (recentUuids.size() > 10) {
                recentUuids.remove(recentUuids.size() - 1);
            }
        }

        /**
         * A null provider or token posts a failed connect event 1327 with error 1325 and returns.
         * Otherwise procedure 35 carrying the Federated payload is submitted to the dispatcher,
         * which reports asynchronously.
         */
        public static void addFederated(String provider, String token) {
            if (provider == null) {
                Logger.error("UserManager", "addFederated providerName required");
                // post error event
                ConnectResultEvent event = new ConnectResultEvent(1327);
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            if (token == null) {
                Logger.error("UserManager", "addFederated token required");
                // post error event
                ConnectResultEvent event = new ConnectResultEvent(1327);
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            Federated federated = new Federated(provider, token);

            Procedure.ProcedureContext<Federated> procedure = new Procedure.ProcedureContext<>(35);
            procedure.payload = federated;
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.submitProcedure(procedure);
        }

        /**
         * Unlinks a provider: a null provider posts a failed connect event 1328 with error 1325;
         * otherwise procedure 36 carries a Federated built from the provider alone.
         */
        public static void deleteFederated(String provider) {
            if (provider == null) {
                Logger.error("UserManager", "deleteFederated providerName required");
                // post error event
                ConnectResultEvent event = new ConnectResultEvent(1328);
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            Federated federated = new Federated(provider);

            Procedure.ProcedureContext<Federated> procedure = new Procedure.ProcedureContext<>(36);
            procedure.payload = federated;


            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.submitProcedure(procedure);
        }

        /**
         * Loads the profile keyed by email, or starts a new one with that email. Names change only
         * when both are non-null, so a single null leaves both untouched. The profile is saved in
         * every case, so a new one is stored even with no names.
         */
        public static void updateProfileWithNames(String email, String first_name, String last_name) {
            ProfileData profile = ProfileData.getProfileData(email);
            if (profile == null) {
                profile = new ProfileData();
                profile.setEmail(email);
            }

            if (first_name != null && last_name != null) {
                profile.setFirstName(first_name);
                profile.setLastName(last_name);
            }


            profile.save();
        }

        /**
         * The current user_id serves as the profile's email key.
         */
        public static void updateCurrentProfileNames(String first_name, String last_name) {
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            String user_id = MemberPreference.preferences.getString("user_id", "");
            updateProfileWithNames(user_id, first_name, last_name);
        }

        /**
         * A null email posts a failed result under 1544 with error 1325; otherwise CognitoManager
         * resends the verification code.
         */
        public static void resendToken(String email) {
            if (email == null) {
                Logger.error("UserManager", "resendToken email required");
                ResultEvent<AbstractMap<String, Object>> event = new ResultEvent<>();
                event.requestCode = 1544;
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            if (CognitoManager.instance == null) {
                CognitoManager.instance = new CognitoManager();
            }

            CognitoManager.instance.resendVerificationCode(email);
        }

        /**
         * Returns the stored profile's display name for the current user, or "" when no profile is
         * stored.
         */
        public static String getDisplayName() {

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            ProfileData profile = ProfileData.getProfileData(MemberPreference.preferences.getString("user_id", ""));
            if (profile != null) {
                return profile.getDisplayName();
            }

            return "";
        }

        public static String getCurrentUserId() {

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            // The empty string stands for no stored user.
            return MemberPreference.preferences.getString("user_id", "");
        }

        /**
         * Submits procedure 26 with the current user id, "" when none is stored.
         */
        public static void requestUserData() {

            Procedure.ProcedureContext<String> procedure = new Procedure.ProcedureContext<>(26);
            procedure.payload = getCurrentUserId();
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.submitProcedure(procedure);
        }

        /**
         * Submits procedure 25; nick_name goes into the UserProfile nickname field.
         */
        public static void sendProfileUpdate(String first_name, String last_name, String nick_name) {
            UserProfile profile = new UserProfile();
            profile.first_name = first_name;
            profile.last_name = last_name;
            profile.nickname = nick_name;

            Procedure.ProcedureContext<UserProfile> procedure = new Procedure.ProcedureContext<>(25);
            procedure.payload = profile;
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.submitProcedure(procedure);
        }

        /**
         * A null code posts a failed result under 1574 with error 1325. Otherwise the code and the
         * stored authorization go to the delete endpoint, and the response reports under 1574.
         */
        public static void deleteAccount(String code) {
            if (code == null) {
                Logger.error("UserManager", "deleteAccount code required");
                ResultEvent<AbstractMap<String, Object>> event = new ResultEvent<>();
                event.requestCode = 1574;
                event.success = false;
                event.errorCode = 1325;
                EventBus.getDefault().post(event);
                return;
            }

            AbstractMap<String, String> data = new HashMap<>();
            data.put("code", code);

            if (ApiClientHolder.service == null) {
                ApiClientHolder.service = ApiClientHolder.getRetrofit().create(AccountInterface.class);
            }

            AccountInterface service = ApiClientHolder.service;

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            String authorization = MemberPreference.preferences.getString("authorization", "");

            Call<Void> call = service.deleteAccount(authorization, data);
            ApiCallback<Void> apiCallback = new ApiCallback<>(Void.class, 1574);
            apiCallback.enqueue(call);
        }

        /**
         * Fills only missing names, first and last separately, from stored login-provider names.
         * Google is tried before Facebook, so with both enabled and non-empty the Facebook name
         * wins. Example: empty first name, GoogleFirstName "Ann", FacebookFirstName "Anna" gives
         * "Anna". The profile is always saved, then sent to the server when any name was taken,
         * else written to the vCard.
         */
        public static void syncProfile() {

            ProfileData profile = ProfileData.getProfileData(getCurrentUserId());
            if (profile == null) {
                profile = new ProfileData();
                profile.setEmail(getCurrentUserId());
            }

            boolean updateServer = false;

            if (profile.getFirstName() == null || profile.getFirstName().isEmpty()) {

                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                if (MemberPreference.preferences.getBoolean("EnableGoogleOauth", false)) {

                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }

                    if (!MemberPreference.preferences.getString("GoogleFirstName", "").isEmpty()) {
                        updateServer = true;

                        if (MemberPreference.preferences == null) {
                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }

                        profile.setFirstName(MemberPreference.preferences.getString("GoogleFirstName", ""));
                    }
                }

                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                if (MemberPreference.preferences.getBoolean("EnableFacebookOauth", false)) {

                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }

                    if (!MemberPreference.preferences.getString("FacebookFirstName", "").isEmpty()) {
                        updateServer = true;

                        if (MemberPreference.preferences == null) {
                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }

                        profile.setFirstName(MemberPreference.preferences.getString("FacebookFirstName", ""));
                    }
                }
            }

            if (profile.getLastName() == null || profile.getLastName().isEmpty()) {

                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                if (MemberPreference.preferences.getBoolean("EnableGoogleOauth", false)) {

                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }

                    if (!MemberPreference.preferences.getString("GoogleLastName", "").isEmpty()) {
                        updateServer = true;

                        if (MemberPreference.preferences == null) {
                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }

                        profile.setLastName(MemberPreference.preferences.getString("GoogleLastName", ""));
                    }
                }

                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                if (MemberPreference.preferences.getBoolean("EnableFacebookOauth", false)) {

                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }

                    if (!MemberPreference.preferences.getString("FacebookLastName", "").isEmpty()) {
                        updateServer = true;

                        if (MemberPreference.preferences == null) {
                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }

                        profile.setLastName(MemberPreference.preferences.getString("FacebookLastName", ""));
                    }
                }
            }

            profile.save();

            // sync to server
            if (updateServer) {
                // The display name serves as the nickname in the server update.
                sendProfileUpdate(profile.getFirstName(), profile.getLastName(), profile.getDisplayName());
            } else {
                // With no name taken from a provider, the current names go to the XMPP vCard
                // instead of the server.
                XmppSender.getInstance().saveVCard(profile.getFirstName(), profile.getLastName());
            }
        }

        /**
         * Returns false while no vCard has been loaded. With a vCard, a missing last name or
         * nickname makes the profile incomplete; the first name is not checked.
         */
        public static boolean isProfileIncomplete() {

            VCard vCard = XmppSender.getInstance().vCard;
            if (vCard != null) {
                boolean b1 = vCard.getLastName() == null || vCard.getLastName().isEmpty();
                boolean b2 = vCard.getNickName() == null || vCard.getNickName().isEmpty();
                return b1 || b2;
            }

            return false;
        }

        /**
         * With no stored UserData or an empty access id, the device MAC string is converted from
         * hex; otherwise the access id is Base64-decoded, which throws IllegalArgumentException on
         * malformed input.
         */
        public static byte[] getAccessIdBytes(String userId, String deviceMacAddress) {
            UserData data = UserData.getUserData(deviceMacAddress, userId);
            String accessId = (data == null) ? "" : data.getAccessId();
            if (accessId.isEmpty()) {
                return HexUtils.hexToBytes(deviceMacAddress);
            } else {
                return Base64.decode(accessId, Base64.DEFAULT);
            }
        }

        /**
         * Stops at the first failed check, in order: saved session, network, provider name, each
         * returning false. The provider name then chooses the sign-in path, and any name other
         * than the two listed goes to a Cognito session refresh. The result is whatever that path
         * returns.
         */
        public final boolean restoreLoginSession() {
            if (instance == null) {
                instance = new Holder();
            }

            if (!hasSavedSession()) {
                return false;
            }

            if (!NetUtilities.isNetworkAvailable(context)) {
                return false;
            }

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            String provider = MemberPreference.preferences.getString("loginsProviderName", "");
            if (provider.isEmpty()) {
                return false;
            }

            // Recorded only when a provider sign-in is actually attempted.
            lastLoginTime = System.currentTimeMillis();

            switch (provider) {
                case "graph.facebook.com":
                    return FacebookLogin.getInstance().tryExpressLogin();
                case "accounts.google.com":
                    if (GoogleSignInManager.instance == null) {
                        GoogleSignInManager.instance = new GoogleSignInManager();
                    }
                    return GoogleSignInManager.instance.requestSignIn();
                default:
                    if (CognitoManager.instance == null) {
                        CognitoManager.instance = new CognitoManager();
                    }
                    return CognitoManager.instance.refreshSession();
            }
        }

        /**
         * When offline this returns silently and posts no event. Online, the result reports under
         * event 1585, the account's gateways under 1541.
         */
        public final void fetchKeychain() {
            if (!NetUtilities.isNetworkAvailable(context)) {
                return;
            }

            if (CredentialsHolder.service == null) {
                CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }

            // The keychain and gateway requests run independently, so their responses may arrive
            // in either order.
            retrofit2.Call<KeychainListResponse> call = CredentialsHolder.service.getKeychain();
            ApiCallback<KeychainListResponse> apiCallback = new ApiCallback<>(KeychainListResponse.class, 1585);
            apiCallback.enqueue(call);
            // the account's gateways with its locks (1541)
            GatewayManager.getGatewayList(new RequestPayloadCallback<>(GatewayListResponse.class, 1541));
        }

        /**
         * Offline it returns without posting any event; online the device response reports under
         * 1586.
         */
        public final void fetchDevice(String deviceId) {
            if (!NetUtilities.isNetworkAvailable(context)) {
                return;
            }

            if (CredentialsHolder.service == null) {
                CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }

            retrofit2.Call<DeviceResponse> call = CredentialsHolder.service.getDevice(deviceId);
            ApiCallback<DeviceResponse> apiCallback = new ApiCallback<>(DeviceResponse.class, 1586);
            apiCallback.enqueue(call);
        }

        /**
         * updateMobileInfo runs first and returns on its own when offline. If a push token is
         * stored, it is then sent through the sync requester. Finally, when the MQTT state is not
         * 4, a reconnect starts.
         */
        public final void refreshDeviceState() {
            updateMobileInfo();

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            if (!MemberPreference.preferences.getString("oneSignalToken", "").isEmpty()) {
                if (SyncCallback.instance == null) {
                    SyncCallback.instance = new SyncCallback();
                }

                SyncCallback callback = SyncCallback.instance;

                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                String token = MemberPreference.preferences.getString("oneSignalToken", "");
                try {
                    JsonRequester.send(new JSONObject().put("user_id", token), callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            boolean connected;

            if (MqttManager.getInstance().state == 4) {
                connected = true;
            } else {
                connected = false;
            }

            if (!connected) {
                MqttManager mm = MqttManager.getInstance();

                // The retry counter is reset before connecting so this attempt starts from zero
                // retries.
                mm.retryCount = 0;
                mm.connect();
            }
        }

        /**
         * Offline it logs and returns without sending. Otherwise it builds the device report and
         * sends it to the update endpoint, reporting under 1589.
         */
        public final void updateMobileInfo() {
            if (!NetUtilities.isNetworkAvailable(context)) {
                Logger.error("UserManager", "updateMobileInfo but no network");
                return;
            }

            if (SnsEndpointRegistrar.instance == null) {
                SnsEndpointRegistrar.instance = new SnsEndpointRegistrar();
            }

            if (AppPreference.preferences == null) {
                throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            String endpoint = AppPreference.preferences.getString("awsEndpointArn", "");
            // Without a stored endpoint, the mobile uuid is prefixed instead, e.g. uuid "abc"
            // gives "DISABLED-GCM/abc".
            if (endpoint.isEmpty()) {

                if (AppPreference.preferences == null) {
                    throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                endpoint = "DISABLED-GCM/" + AppPreference.preferences.getString("uuid", "");
            }

            Locale locale = DeviceUtils.getLocale(context);
            String deviceName = DeviceUtils.getDeviceName(context);
            String os_version = "android " + Build.VERSION.RELEASE;

            AbstractMap<String, Object> data = new HashMap<>();
            data.put("endpoint", endpoint);
            data.put("device", Build.MODEL);
            data.put("device_nickname", deviceName);
            data.put("app_ver", "1.2.36(152)");
            data.put("os_ver", os_version);

            String country = locale.getCountry();
            data.put("country", country);
            data.put("timezone", DeviceUtils.getTimeZoneInfo());
            // Language and country are joined with an underscore, e.g. "ja_JP"; a locale without a
            // country gives "en_".
            data.put("language", locale.getLanguage() + "_" + locale.getCountry());

            if (AppPreference.preferences == null) {
                throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }

            // The stored uuid identifies the phone; it is "" when none is stored.
            data.put("mobile_id", AppPreference.preferences.getString("uuid", ""));
            if (CredentialsHolder.service == null) {
                CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }

            Call<Void> call = CredentialsHolder.service.updateApp(data);
            ApiCallback<Void> apiCallback = new ApiCallback<>(Void.class, 1589);
            apiCallback.enqueue(call);
        }
    }
}
