/*
 * Sets up the app's singletons, database, notification channels, location, Bluetooth, messaging
 * and network listeners in onCreate, then follows activity lifecycle callbacks to move the app
 * between foreground and background work. The static startedCount drives that switch: the first
 * started activity resumes queued commands and turns location monitoring off, and the last stopped
 * one pauses commands, stops scanning and recomputes auto-unlock monitoring. currentActivity, the
 * last resumed activity, is where dialogs raised by EventBus results in onMessageEvent are shown.
 * unlockDevice runs an action at once or parks it as a PendingRequest until a connect result
 * arrives.
 */
package app.sesame;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;


import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.home.LaunchingActivity;
import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.ServiceInterface;
import co.elvotor.sesame.network.response.AppInfoResponse;
import co.elvotor.sesame.network.response.DeviceResponse;
import co.elvotor.sesame.network.response.Federated;
import co.elvotor.sesame.network.response.GatewayListResponse;
import co.elvotor.sesame.network.response.KeychainListResponse;
import co.elvotor.sesame.network.response.KeychainResponse;
import co.elvotor.sesame.network.response.XmppResponse;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.raizlabs.android.dbflow.config.DatabaseConfig;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperListener;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SesameApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "SesameApplication";
    /**
     * Last activity passed to onActivityResumed, and the target for dialogs raised outside an
     * activity and for the landing listeners. No lifecycle callback here clears it, so code using
     * it also checks isFinishing.
     */
    Activity currentActivity = null;
    /**
     * At most one action waiting for its device to connect. unlockDevice replaces it,
     * PendingRequest.finish clears it, and cancelPendingRequest clears it only when no uncancelled
     * request is left.
     */
    private PendingRequest pendingRequest;
    /**
     * Bound to the thread that constructs the application, which is the main thread, so
     * refreshRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Scheduled 30 s after the current activity resumes again. If the adapter is on and scanState
     * is not already 2, it starts a BLE scan and sets scanState to 1; with no adapter the state
     * counts as STATE_OFF and nothing happens.
     */
    private Runnable refreshRunnable = () -> {
        if (BleManager.instance == null) {
            BleManager.instance = new BleManager();
        }
        BleManager bleManager = BleManager.instance;
        if ((bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState())
                == BluetoothAdapter.STATE_ON) {
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }
            if (BleManager.instance.scanState != 2) {
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }
                BleManager.instance.startBleScan();
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }
                BleManager.instance.scanState = 1;
            }
        }
    };

    /**
     * Number of activities between onActivityStarted and onActivityStopped; above zero means
     * foreground. Example: A starts (1), B starts (2), A stops (1): still foreground, so no
     * background work runs.
     */
    static int startedCount = 0;

    /**
     * Recomputes auto-unlock location monitoring, but only while the app is in the background; in
     * the foreground onActivityStarted keeps it off. AutoUnlockReceiver calls this when location
     * settings change.
     */
    static void updateAutoUnlockMonitoring() {
        if (!isAppInForeground()) {
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            LocationMonitor locationMonitor = LocationMonitor.getInstance();
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            // Monitoring needs both the auto_unlock_enabled flag and at least one auto-unlock
            // Sesame; either one missing gives false. The flag is stored before the handler
            // message, 8001 for on and 8002 for off, is sent.
            boolean monitoring = MemberPreference.preferences.getBoolean("auto_unlock_enabled", false)
                    && !SesameData.getAutoUnlockEnabledSesameDataList().isEmpty();
            locationMonitor.monitoringEnabled.set(monitoring);
            locationMonitor.handler.sendEmptyMessage(monitoring ? 8001 : 8002);
        }
    }

    /**
     * Shared handler for connectivity changes from NetworkStateCallback and NetworkChangeReceiver,
     * doing nothing for a logged-out user. It asks whether a network is available now instead of
     * trusting which event fired, so available and lost events take one path.
     */
    static void onNetworkStateChanged(SesameApplication app) {
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (AppState.isLoggedIn()) {
            // With a network, a session last restored over 60 000 ms ago is restored again (61 000
            // ms since lastLoginTime passes, 59 000 ms does not), and setup is requested for every
            // stored Sesame.
            if (NetUtilities.isNetworkAvailable(app)) {

                // refresh time if over 1 minute
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                AppState.Holder appState = AppState.Holder.instance;
                if (System.currentTimeMillis() - appState.lastLoginTime > 60000L) {
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.instance.restoreLoginSession();
                }

                for (SesameData sesame : SesameData.getSesameDataList()) {
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    SesameManager.instance.requestSesameSetup(sesame.getDeviceId());
                }
            }

            // Foreground and background split: in the foreground the app announces it is active
            // and may log in to XMPP again; in the background only auto-unlock monitoring is
            // recomputed.
            if (startedCount > 0) {
                if (NetUtilities.isNetworkAvailable(app)) {
                    // notify all parties app in foreground
                    ProtocolMessage startedEvent = new ProtocolMessage(1043);
                    EventBus.getDefault().post(startedEvent);

                    // XmppSender in state 4 gets event 530, as on the first start; otherwise a
                    // fast login is tried only when a DialogHost activity is current and
                    // XmppSender allows it.
                    if (XmppSender.getInstance().state == 4) {
                        XmppEvent xmppEvent = new XmppEvent(530);
                        EventBus.getDefault().post(xmppEvent);
                    } else if (app.currentActivity instanceof DialogHost
                            && XmppSender.getInstance().shouldTryFastLogin(app.currentActivity)) {
                        if (AppState.Holder.instance == null) {
                            AppState.Holder.instance = new AppState.Holder();
                        }
                        AppState.Holder.autoLogin();
                    }
                }

                // NetworkStateCallback calls in on a connectivity thread, so the dialog refresh is
                // posted to the activity's UI thread rather than called directly.
                if (app.currentActivity instanceof DialogHost && !app.currentActivity.isFinishing()) {
                    app.currentActivity.runOnUiThread(new ActivityRefreshRunnable(app));
                    return;
                }
            } else {
                // Gives the same result updateAutoUnlockMonitoring would, since startedCount is 0
                // on this branch.
                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }
                LocationMonitor locationMonitor = LocationMonitor.getInstance();
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                boolean monitoring = MemberPreference.preferences.getBoolean("auto_unlock_enabled", false)
                        && !SesameData.getAutoUnlockEnabledSesameDataList().isEmpty();
                locationMonitor.monitoringEnabled.set(monitoring);
                locationMonitor.handler.sendEmptyMessage(monitoring ? 8001 : 8002);
            }
        }
    }

    /**
     * True while at least one activity is started; see startedCount.
     */
    public static boolean isAppInForeground() {
        return startedCount > 0;
    }

    /**
     * Order matters here: the preference stores are set before anything reads them, the session is
     * restored after AppState and the API clients are configured, and this object registers with
     * EventBus last, so onMessageEvent sees no event before setup ends.
     */
    @Override
    public void onCreate() {
        // Set up before any other step; the BLE setup and the catch blocks below log through
        // Logger.
        Logger.init(this);

        // Starts the process with no started activities, so isAppInForeground stays false until
        // the first onActivityStarted.
        startedCount = 0;

        // Registered before any activity exists, so startedCount sees every start and stop from
        // the first one on.
        registerActivityLifecycleCallbacks(this);

        // initialize database global
        FlowConfig.Builder builder = new FlowConfig.Builder(this);
        // Each database definition opens through CipherOpenHelper, built from the definition and a
        // null listener.
        DatabaseConfig databaseConfig = new DatabaseConfig.Builder(AppDatabase.class)
                .openHelper(new DatabaseConfig.OpenHelperCreator() {
                    @Override
                    public OpenHelper createHelper(DatabaseDefinition databaseDefinition,
                                                   DatabaseHelperListener helperListener) {
                        return new CipherOpenHelper(databaseDefinition, null);
                    }
                })
                .build();
        builder.addDatabaseConfig(databaseConfig);
        FlowManager.init(builder.build());

        // create channel for auto-unlock feature unlocking result
        String resultDescription = getString(2131689599);
        // Notification channels exist only from API 26, so older versions create none.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Channel id and visible name are the same string; IMPORTANCE_HIGH lets these
                // result notifications make sound and show as heads-up.
                NotificationChannel channel = new NotificationChannel("Auto-Unlock Notification",
                        "Auto-Unlock Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(false);
                channel.setShowBadge(false);
                // Android reads the pattern as alternating off and on times in ms: no delay, then
                // three 100 ms pulses separated by 100 ms pauses.
                channel.setVibrationPattern(new long[]{0L, 100L, 100L, 100L, 100L, 100L});
                channel.enableVibration(true);
                channel.setDescription(resultDescription);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // create channel for auto-unlock feature background scanning
        String serviceDescription = getString(2131689599);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // IMPORTANCE_LOW keeps the background-scanning notification silent.
                NotificationChannel channel = new NotificationChannel("Auto-Unlock Service Notification",
                        "Auto-Unlock Service Notification", NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.setShowBadge(false);
                // A pattern holding only a 0 ms initial delay has no on-period, so this channel
                // does not vibrate even with enableVibration(true).
                channel.setVibrationPattern(new long[]{0L});
                channel.enableVibration(true);
                channel.setDescription(serviceDescription);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // create channel for auto-unlock feature open sesame
        String openDescription = getString(2131689599);
        // Sound URI built from this package's name and a raw resource id; it is set on the channel
        // below with null audio attributes.
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131623940");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Same high importance and vibration as the result channel plus the custom sound;
                // from API 26 the channel, not each notification, decides the sound.
                NotificationChannel channel = new NotificationChannel("Auto-Unlock Open Sesame Notification",
                        "Auto-Unlock Open Sesame Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(false);
                channel.setShowBadge(false);
                channel.setVibrationPattern(new long[]{0L, 100L, 100L, 100L, 100L, 100L});
                channel.enableVibration(true);
                channel.setDescription(openDescription);
                channel.setSound(soundUri, null);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Initialize Fused Location API
        LocationMonitor locationMonitor = LocationMonitor.getInstance();
        locationMonitor.context = getApplicationContext();
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(locationMonitor.context);
        apiClientBuilder.addConnectionCallbacks(locationMonitor);
        apiClientBuilder.addOnConnectionFailedListener(locationMonitor);
        locationMonitor.apiClient = apiClientBuilder.addApi(LocationServices.API).build();
        // connect() returns at once; the location client reports the outcome later through
        // LocationMonitor's callbacks.
        locationMonitor.apiClient.connect();

        // init preference
        AppPreference.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The installation id is written to the default preferences under uuid on every launch.
        String uuid = InstallationId.get(this);
        if (AppPreference.preferences == null) {
            throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        AppPreference.preferences.edit().putString("uuid", uuid).apply();

        // singleton AppState
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        // AppState keeps the application context, not an activity, so the reference stays valid as
        // activities come and go.
        AppState.Holder.instance.context = this;

        // The Member store, opened in private mode, must be set before any auto-unlock, network or
        // login code reads it; those readers throw RuntimeException while it is still null.
        MemberPreference.preferences = getSharedPreferences("Member", 0);
        // singleton CognitoManager
        if (CognitoManager.instance == null) {
            CognitoManager.instance = new CognitoManager();
        }
        // The Cognito user pool for us-east-2 is built with a default ClientConfiguration and kept
        // on the CognitoManager singleton.
        CognitoManager cognitoManager = CognitoManager.instance;
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        cognitoManager.userPool = ClientSettings.userPool(this, "YOUR_USER_POOL_ID", "YOUR_APP_CLIENT_ID",
                "YOUR_APP_CLIENT_SECRET", clientConfiguration, Regions.US_EAST_2);

        // singleton FacebookLogin
        FacebookLogin.getInstance().loginHandle = new com.facebook.internal.CallbackManagerImpl();

        // singleton GoogleSignInManager
        if (GoogleSignInManager.instance == null) {
            GoogleSignInManager.instance = new GoogleSignInManager();
        }
        GoogleSignInManager googleSignInManager = GoogleSignInManager.instance;
        // Sign-in requests the email, profile and an ID token for the given server client id; the
        // resulting client is stored on GoogleSignInManager.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestProfile()
                .build();
        googleSignInManager.signInClient = GoogleSignIn.getClient(this, options);

        // singleton SesameManager
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        // SesameManager and GatewayManager are initialized with the application;
        // DeviceStateMachineManager below is only created.
        SesameManager.instance.initialize(this);

        // singleton GatewayManager
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        GatewayManager.instance.initialize(this);

        // singleton DeviceStateMachineManager
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }

        // singleton BluetoothManager
        if (BleManager.instance == null) {
            BleManager.instance = new BleManager();
        }
        BleManager bleManager = BleManager.instance;
        Logger.info("BluetoothManager", "[init][+]");
        bleManager.context = this;
        // Without the BLE system feature only a toast is shown and bluetoothAdapter stays null;
        // refreshRunnable and unlockDevice then treat the adapter as STATE_OFF.
        bleManager.bleSupported = bleManager.context.getPackageManager()
                .hasSystemFeature("android.hardware.bluetooth_le");
        if (!bleManager.bleSupported) {
            Toast.makeText(this, "BLE Not Supported", Toast.LENGTH_SHORT).show();
        } else {
            bleManager.bluetoothManager = (BluetoothManager) bleManager.context.getSystemService(Context.BLUETOOTH_SERVICE);
            bleManager.bluetoothAdapter = bleManager.bluetoothManager.getAdapter();
            // The state receiver hears bond changes, ACL connects and disconnects, adapter
            // connection state changes and adapter on/off changes.
            IntentFilter bluetoothFilter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
            bluetoothFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            bluetoothFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            bluetoothFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
            bluetoothFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            bleManager.context.registerReceiver(bleManager.stateReceiver, bluetoothFilter);
            // API 21 and later scan through what setupScan prepares; older versions use the legacy
            // LeScanCallback, which BleManager itself implements.
            if (Build.VERSION.SDK_INT >= 21) {
                bleManager.setupScan();
            } else {
                bleManager.leScanCallback = bleManager;
            }
            bleManager.gattCallback = new GattCallback(bleManager);
            BleManager.enableHciCapture();
            Logger.info("BluetoothManager", "[init][-]");
        }

        // singleton CommandQueue
        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }

        // singleton CommandQueue2
        if (CommandDispatcher.instance == null) {
            CommandDispatcher.instance = new CommandDispatcher();
        }
        CommandDispatcher commandQueue2 = CommandDispatcher.instance;
        Logger.verbose("ProcedureEngine", "init[+]");
        // running and state are written before start(), and Thread.start makes those writes
        // visible to the worker from its first step.
        commandQueue2.workerThread = new Thread(commandQueue2.new ProcedureWorker(), CommandDispatcher.ProcedureWorker.class.getSimpleName());
        commandQueue2.running = true;
        commandQueue2.state = 1;
        commandQueue2.workerThread.start();
        // The isRegistered checks avoid a second registration, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(commandQueue2)) {
            EventBus.getDefault().register(commandQueue2);
        }

        // update the security provider in the background
        try {
            // Updates the security provider asynchronously; both listener methods are empty, so
            // success or failure changes nothing here, and only a thrown exception is logged.
            ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                @Override
                public void onProviderInstalled() {
                }

                @Override
                public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                }
            });
        } catch (Exception e) {
            Logger.logException();
        }

        // singleton XmppSender
        XmppSender xmppSender = XmppSender.getInstance();
        if (!EventBus.getDefault().isRegistered(xmppSender)) {
            EventBus.getDefault().register(xmppSender);
        }
        // XmppSender starts in state 0; later code compares its state with 4 before sending events
        // 530 and 531.
        xmppSender.state = 0;
        xmppSender.resources = getResources();

        // Base addresses and resources for each API client are set before the session is restored
        // below and before any activity can start a request.
        ClientSettings.apiHost = "api-v2#vendor.example";
        ApiClientHolder.baseUrl = "https://api.vendor.example/v1/";
        ApiClientHolder.resources = getResources();

        ApiClient.baseUrl = "https://api-gateway.vendor.example/";
        ApiClient.resources = getResources();

        ApiClient4.baseUrl = "https://firmware.vendor.example/";
        ApiClient4.resources = getResources();

        CredentialsHolder.baseUrl = "https://api.vendor.example/v2/";
        CredentialsHolder.resources = getResources();

        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        // Restored only after AppState has its context and both preference stores and the API
        // clients are configured.
        AppState.Holder.instance.restoreLoginSession();

        // Cognito identity credentials for us-east-2; userPoolProvider names the user pool as a
        // login provider key.
        CredentialsHolder.credentialsProvider = ClientSettings.credentialsProvider(
                getApplicationContext(),
                "YOUR_IDENTITY_POOL_ID",
                Regions.US_EAST_2);
        CredentialsHolder.userPoolProvider = "cognito-idp.us-east-2.amazonaws.com/YOUR_USER_POOL_ID";

        // singleton MqttManager
        MqttManager mqttManager = MqttManager.getInstance();
        // MqttManager subscribes to EventBus and gets its context, resources and connect options
        // here; connecting happens later, for example after a successful 1572 result.
        if (!EventBus.getDefault().isRegistered(mqttManager)) {
            EventBus.getDefault().register(mqttManager);
        }
        mqttManager.state = 0;
        mqttManager.ctx = this;
        mqttManager.r = getResources();
        mqttManager.connectOptions.setMqttVersion(3);
        // A clean session makes the broker drop earlier subscriptions and queued messages on each
        // connect.
        mqttManager.connectOptions.setCleanSession(true);
        // The CA store is loaded from a raw resource, and the client key store lives in the ctk
        // file under the app's files directory.
        mqttManager.caStore = NetUtilities.loadCertificate(mqttManager.r, 2131623939);
        mqttManager.keyStoreFile = new File(getFilesDir(), "ctk");
        ClientSettings.mqttServerUri = "ssl://mqtt.vendor.example:8883";

        // network used
        final SesameApplication app = this;

        // Connectivity watching: from API 24 a NetworkCallback for networks with internet
        // capability; on older versions, or if requestNetwork throws, the CONNECTIVITY_CHANGE
        // broadcast receiver. A null ConnectivityManager leaves the block with neither.
        registerNetwork:
        {
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm == null) {
                        break registerNetwork;
                    }
                    // requestNetwork keeps the request active, so NetworkStateCallback's
                    // onAvailable and onLost fire as matching networks come and go.
                    cm.requestNetwork(
                            new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                            new NetworkStateCallback(this));
                    // Success skips the fallback receiver, so at most one of the two listeners is
                    // registered.
                    break registerNetwork;
                } catch (Exception e) {
                }
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // The receiver is kept in networkReceiver, which is assigned only on this fallback
            // path.
            networkReceiver = new NetworkChangeReceiver();
            registerReceiver(networkReceiver, filter);
        }

        // listen to location provider changed
        AutoUnlockReceiver autoUnlockReceiver = new AutoUnlockReceiver();
        if (Build.VERSION.SDK_INT >= 19) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
            registerReceiver(autoUnlockReceiver, filter);
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(autoUnlockReceiver, filter);
        }

        // Setup calligraphy
        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setFontAttrId(2130968769)
                        .build());

        // BaseApplication's onCreate runs here, after the singletons above and before crash
        // reporting and the notification router.
        super.onCreate();

        // setup crash reporting
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // setup router
        if (EventRoutes.instance == null) {
            EventRoutes.instance = new EventRoutes();
        }
        EventRoutes eventRoutes = EventRoutes.instance;
        // EventRoutes receives the router's callbacks; its route patterns are filled in right
        // after the router starts.
        NotificationRouter.Settings routerSettings = NotificationRouter.newSettings(this);
        routerSettings.listener = eventRoutes;
        int defaultMode = NotificationRouter.Mode.DEFAULT;
        NotificationRouter.getInstance().verbose = false;
        routerSettings.logLevel = 3;
        routerSettings.enabled = true;
        NotificationRouter.start(routerSettings);
        // Each route is a pattern whose .* part matches any middle segment, so /abc/battery and
        // /xyz/battery both match the battery route.
        eventRoutes.batteryRoute = "sesame://app.vendor.example" + "/.*/battery";
        eventRoutes.historyRoute = "sesame://app.vendor.example" + "/.*/history";
        eventRoutes.versionRoute = "sesame://app.vendor.example" + "/.*/version";

        // analytics
        if (AnalyticsManager.instance == null) {
            AnalyticsManager.instance = new AnalyticsManager();
        }
        // AnalyticsManager holds the Pinpoint manager whose session onActivityStarted and
        // onActivityStopped start and stop.
        AnalyticsManager.instance.initialize(this);

        // AWS SNS
        if (SnsEndpointRegistrar.instance == null) {
            SnsEndpointRegistrar.instance = new SnsEndpointRegistrar();
        }
        SnsEndpointRegistrar registrar = SnsEndpointRegistrar.instance;
        // Firebase is initialized before the SNS registrar thread starts at the end of this block.
        FirebaseApp.initializeApp(this);
        AWSConfiguration awsConfiguration = new AWSConfiguration(getApplicationContext());
        // A default IdentityManager is created only when none exists, so an existing one is kept.
        if (IdentityManager.getDefaultIdentityManager() == null) {
            IdentityManager.setDefaultIdentityManager(ClientSettings.identityManager(this, awsConfiguration));
        }
        // The SNS client takes the identity manager's credentials and region us-west-1; any
        // exception here is logged and startup continues.
        try {
            registrar.snsClient = new AmazonSNSClient(IdentityManager.getDefaultIdentityManager().getCredentialsProvider());
            registrar.snsClient.setRegion(Region.getRegion("us-west-1"));
            registrar.snsClient.setEndpoint(ClientSettings.local("https://sns.us-west-1.amazonaws.com/"));
        } catch (Exception e) {
            Logger.logException();
        }
        registrar.platformApplicationArn = "YOUR_SNS_PLATFORM_APPLICATION_ARN";
        if (SnsEndpointRegistrar.instance == null) {
            SnsEndpointRegistrar.instance = new SnsEndpointRegistrar();
        }
        // The registrar runs on a new thread instead of the main thread.
        new Thread(SnsEndpointRegistrar.instance).start();

        // Background thread: prepares a SyncTask client with a fresh anonymous session, refreshes
        // it, then disconnects. Any exception ends the thread without logging.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SyncTask task = new SyncTask(app.getApplicationContext());
                    // allow disk and network access on this thread while the session is prepared
                    StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
                    // permitAll applies only to this thread, and the finally block puts the
                    // earlier policy back even if fetching the session throws.
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
                    try {
                        task.client.setSession(null);
                        if (task.client.getSession() == null) {
                            Functions.fetchAnonymousSession(task);
                        }
                    } finally {
                        StrictMode.setThreadPolicy(threadPolicy);
                    }
                    // refresh and disconnect run after the strict-mode policy has been restored.
                    task.client.refresh();
                    task.client.disconnect();
                } catch (Exception e) {
                }
            }
        }).start();

        // Cleared here because onCreate runs before any activity is resumed or any unlock is
        // requested.
        currentActivity = null;
        pendingRequest = null;


        // Registered last, so events reach onMessageEvent only after all the setup above.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Main-thread subscriber for procedure events: it refreshes dialogs, applies server results by
     * requestCode, and shows dialogs on currentActivity, each after a null check on it. Running on
     * the main thread lets it touch activities directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        switch (event.code) {
            // These codes only refresh the dialog of a live DialogHost activity.
            case 512:
            case 514:
            case 515:
            case 517:
            case 520:
                if (currentActivity instanceof DialogHost && !currentActivity.isFinishing()) {
                    ((DialogHost) currentActivity).refreshDialog();
                    return;
                }
                break;

            // Result events from server requests; requestCode picks the handler, and result.result
            // is cast to the response type of that request.
            case 769: {
                ResultEvent result = (ResultEvent) event;
                switch (result.requestCode) {
                    // Federated login: on success any cached credentials are cleared, the provider
                    // name is stored and the ID token is added as a login; a failure is reported
                    // as a failed 1572 result with the same error code and message.
                    case 1571: {
                        if (result.success) {
                            Federated federated = (Federated) result.result;
                            if (AppState.Holder.instance == null) {
                                AppState.Holder.instance = new AppState.Holder();
                            }
                            String providerName = CredentialsHolder.getLoginsProviderName(federated.provider);
                            String providerId = federated.id_token;
                            if (CredentialsHolder.credentialsProvider != null) {
                                CredentialsHolder.credentialsProvider.clear();
                            }
                            if (MemberPreference.preferences == null) {
                                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                            }
                            MemberPreference.preferences.edit().putString("loginsProviderName", providerName).apply();
                            if (CognitoManager.instance == null) {
                                CognitoManager.instance = new CognitoManager();
                            }
                            CognitoManager.instance.addLogins(providerName, providerId, false);
                            return;
                        }
                        ResultEvent doneEvent = new ResultEvent<>();
                        doneEvent.requestCode = 1572;
                        doneEvent.success = false;
                        doneEvent.errorCode = result.errorCode;
                        doneEvent.errorMessage = result.errorMessage;
                        EventBus.getDefault().post(doneEvent);
                        return;
                    }

                    // Login completion: success fetches the keychain and connects MQTT with
                    // retryCount reset, unless MqttManager is already in state 4.
                    case 1572:
                        if (result.success) {
                            if (AppState.Holder.instance == null) {
                                AppState.Holder.instance = new AppState.Holder();
                            }
                            AppState.Holder.instance.fetchKeychain();
                            if (MqttManager.getInstance().state != 4) {
                                MqttManager mqttManager = MqttManager.getInstance();
                                mqttManager.retryCount = 0;
                                mqttManager.connect();
                                return;
                            }
                            return;
                        }

                        // Failure shows an error dialog only for the listed error codes and only
                        // with a live activity; other codes show nothing.
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            switch (result.errorCode) {
                                case 1319:
                                case 1320:
                                case 1331:
                                case 1336:
                                case 1340:
                                case 1351:
                                case 1354:
                                    DialogFactory.showError(
                                            currentActivity,
                                            getString(2131690050),
                                            result.errorCode,
                                            result.errorMessage,
                                            "");
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;

                    case 1584:
                        if (result.success) {
                            // A minimal version of exactly three numbers is stored as text, e.g.
                            // [2, 5, 0] becomes 2.5.0; arrays of any other length are ignored.
                            // onActivityCreated reads the stored value for later activities.
                            int[] minimal = ((AppInfoResponse) result.result).getMinimal();
                            if (minimal.length == 3) {
                                String minVersion = minimal[0] + "." + minimal[1] + "." + minimal[2];
                                if (AppPreference.preferences == null) {
                                    throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                }
                                AppPreference.preferences.edit().putString("AppMinimalVersion", minVersion).apply();
                                // The update dialog is shown when DeviceUtils.isNewerVersion
                                // accepts the minimum; UpdateListener is bound to the same
                                // activity the dialog is shown on.
                                if (DeviceUtils.isNewerVersion(minVersion)
                                        && currentActivity != null && !currentActivity.isFinishing()) {
                                    // Shown only when currentActivity is set and not finishing.
                                    Activity activity = currentActivity;
                                    DialogFactory.show(
                                            activity,
                                            getString(2131689587),
                                            getString(2131689857),
                                            activity.getString(2131690049),
                                            null,
                                            new DialogFactory.UpdateListener(activity));
                                }
                            }
                            return;
                        }
                        return;

                    // Keychain and gateway lists are applied in their own methods below.
                    case 1585:
                        syncKeychainList(result);
                        return;

                    case 1541:
                        syncGatewayList(result);
                        return;

                    case 1586:
                        // Device details: fields are copied into the stored SesameData, the device
                        // is registered and stamped with the sync time, and a non-empty gateway
                        // serial also updates that gateway.
                        if (result.success) {
                            DeviceResponse deviceResponse = (DeviceResponse) result.result;
                            if (deviceResponse != null) {
                                SesameData sesame = SesameData.getSesameData(deviceResponse.getSerial());
                                sesame.setOwnerId(deviceResponse.getOwnerEmail());
                                sesame.setGatewayId(deviceResponse.getGatewaySerial());
                                sesame.setGatewayCommonName(deviceResponse.getGatewayCommonName());
                                sesame.setApiEnabled(deviceResponse.isApiEnabled());
                                sesame.setApiVersion(deviceResponse.getApiVersion());
                                // An empty firmware version keeps the stored one instead of
                                // clearing it.
                                if (!deviceResponse.getFirmwareVersion().isEmpty()) {
                                    sesame.setVersion(deviceResponse.getFirmwareVersion());
                                }
                                sesame.save();

                                if (SesameManager.instance == null) {
                                    SesameManager.instance = new SesameManager();
                                }
                                String deviceId = sesame.getDeviceId();
                                if (DeviceRegistry.instance == null) {
                                    DeviceRegistry.instance = new DeviceRegistry();
                                }
                                // register runs before getDevice, and the registered device is
                                // cast to SesameDevice2 to set lastSyncTime.
                                DeviceRegistry.instance.register(deviceId);
                                if (SesameManager.instance == null) {
                                    SesameManager.instance = new SesameManager();
                                }
                                String syncedDeviceId = sesame.getDeviceId();
                                if (DeviceRegistry.instance == null) {
                                    DeviceRegistry.instance = new DeviceRegistry();
                                }
                                ((SesameDevice2) DeviceRegistry.instance.getDevice(syncedDeviceId)).lastSyncTime =
                                        System.currentTimeMillis();

                                if (!deviceResponse.getGatewaySerial().isEmpty()) {
                                    // sync from remote
                                    GatewayData gateway = GatewayData.getGatewayData(deviceResponse.getGatewaySerial());
                                    gateway.setOwnerId(deviceResponse.getOwnerEmail());
                                    gateway.setCommonName(sesame.getGatewayCommonName());
                                    // A gateway with permission -1 gets permission 1 and is named
                                    // after its own id; one that already has a permission keeps it
                                    // and its name.
                                    if (gateway.getPermission() == -1) {
                                        gateway.setPermission(1);
                                        gateway.setGatewayName(gateway.getGatewayId());
                                    }
                                    gateway.save();

                                    if (GatewayManager.instance == null) {
                                        GatewayManager.instance = new GatewayManager();
                                    }
                                    GatewayManager.instance.updateGateway(gateway.getGatewayId());
                                }
                            }
                        }
                        return;

                    case 1588: {
                        Logger.debug(LOG_TAG, "onMessageEvent[+], event: XMPP_CODE_PKI_REGISTER");
                        // The token is forwarded as event 1024 only when both the request and the
                        // XMPP response report success.
                        XmppResponse xmpp = (XmppResponse) result.result;
                        if (result.success && xmpp.isSuccess()) {
                            ProtocolMessage tokenEvent = new ProtocolMessage(1024);
                            tokenEvent.token = xmpp.result;
                            EventBus.getDefault().post(tokenEvent);
                        }
                        return;
                    }

                    default:
                        return;
                }
            }

            case 1281: {
                // Connect result: a failure first lowers the device state machine's refCount under
                // the stateMachines lock, the same lock onActivityStopped holds while iterating.
                ConnectResultEvent connectResult = (ConnectResultEvent) event;
                if (!connectResult.success) {
                    // decrease state machine reference count
                    if (DeviceStateMachineManager.instance == null) {
                        DeviceStateMachineManager.instance = new DeviceStateMachineManager();
                    }
                    DeviceStateMachineManager stateMachineManager = DeviceStateMachineManager.instance;
                    String deviceId = connectResult.deviceId;
                    synchronized (stateMachineManager.stateMachines) {
                        DeviceStateMachine stateMachine = stateMachineManager.getStateMachine(deviceId);
                        if (stateMachine != null) {
                            stateMachine.refCount--;
                        }
                    }
                }
                // Then the pending request, if any, is settled; it is left alone when cancelled,
                // done, for another device, or with no activity set. A ready device finishes it;
                // otherwise its operation is cancelled and an error dialog shows with the
                // request's dismiss listener.
                if (this.pendingRequest != null) {
                    if (!(pendingRequest.operation != null && pendingRequest.operation.isCancelled())) {
                        if (!(pendingRequest.operation != null && pendingRequest.operation.isDone())
                                && currentActivity != null) {
                            if (connectResult.deviceId != null && connectResult.deviceId.equals(pendingRequest.deviceId)) {
                                if (DeviceRegistry.instance == null) {
                                    DeviceRegistry.instance = new DeviceRegistry();
                                }
                                DeviceState device = DeviceRegistry.instance.getDevice(connectResult.deviceId);
                                if (device != null && device.isAnyReady()) {
                                    pendingRequest.finish();
                                    return;
                                }
                                if (pendingRequest.operation != null) {
                                    pendingRequest.operation.cancel();
                                }
                                Context context = currentActivity;
                                DialogInterface.OnDismissListener listener = pendingRequest.listener;
                                DialogFactory.show(
                                        context,
                                        context.getString(2131690050),
                                        context.getString(2131690139),
                                        context.getString(2131690049),
                                        null,
                                        listener);
                                return;
                            }
                            break;
                        }
                    }
                    return;
                }
                break;
            }

            case 1305: {
                // Refreshes a live DialogHost first, whatever the result.
                if (currentActivity instanceof DialogHost && !currentActivity.isFinishing()) {
                    ((DialogHost) currentActivity).refreshDialog();
                }
                ConnectResultEvent connectResult = (ConnectResultEvent) event;
                if (!connectResult.success) {
                    switch (connectResult.errorCode) {
                        // Error 1305 with a live activity logs the user out; on a SessionActivity
                        // a dialog then leads to LaunchingActivity, started from whichever
                        // activity is current when the dialog is dismissed.
                        case 1305:
                            if (currentActivity != null && !currentActivity.isFinishing()) {
                                if (AppState.Holder.instance == null) {
                                    AppState.Holder.instance = new AppState.Holder();
                                }
                                AppState.Holder.logout();
                                if (currentActivity instanceof SessionActivity) {
                                    Context context = currentActivity;
                                    DialogFactory.show(
                                            context,
                                            getString(2131689937),
                                            getString(2131689947),
                                            context.getString(2131690049),
                                            null,
                                            new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    LaunchingActivity.start(currentActivity);
                                                }
                                            });
                                    return;
                                }
                            }
                            break;
                        // Any other failure sets login state 1 for a logged-in user and ends here.
                        default:
                            if (AppState.Holder.instance == null) {
                                AppState.Holder.instance = new AppState.Holder();
                            }
                            if (AppState.isLoggedIn()) {
                                MemberPreference.setLoginState(1);
                            }
                            return;
                    }
                }
                break;
            }

            case 1310: {
                ConnectResultEvent connectResult = (ConnectResultEvent) event;
                // Success refreshes the keychain and, with a live activity, shows a dialog naming
                // the device, or a fallback message when the name is null or empty.
                if (connectResult.success) {
                    String name = connectResult.deviceName;
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.instance.fetchKeychain();
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        String message = name != null && !name.isEmpty()
                                ? getString(2131689940, name)
                                : getString(2131689941);
                        Context context = currentActivity;
                        DialogFactory.show(
                                context,
                                getString(2131689939),
                                message,
                                context.getString(2131690049),
                                null,
                                null);
                        return;
                    }
                    return;
                }
                break;
            }

            case 1311: {
                ConnectResultEvent connectResult = (ConnectResultEvent) event;
                // Same flow as 1310 with its own title and message strings.
                if (connectResult.success) {
                    String name = connectResult.deviceName;
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.instance.fetchKeychain();
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        String message = name != null && !name.isEmpty()
                                ? getString(2131689949, name)
                                : getString(2131689950);
                        Context context = currentActivity;
                        DialogFactory.show(
                                context,
                                getString(2131689948),
                                message,
                                context.getString(2131690049),
                                null,
                                null);
                        return;
                    }
                    return;
                }
                break;
            }

            case 1312: {
                ConnectResultEvent connectResult = (ConnectResultEvent) event;
                // Success shows a dialog whose click listener goes to the landing screen only when
                // the device is the last used Sesame and the current activity is DeviceAware but
                // not LandingActivity; otherwise no click listener is passed.
                if (connectResult.success) {
                    String deviceId = connectResult.deviceId;
                    String name = connectResult.deviceName;
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        String message = name != null && !name.isEmpty()
                                ? getString(2131689943, name)
                                : getString(2131689944);
                        SesameData mostRecentSesame = SesameData.getLastUsedSesameData();
                        LandingRetryClickListener retryListener = mostRecentSesame != null
                                && mostRecentSesame.getDeviceId().equals(deviceId)
                                && currentActivity instanceof DeviceAware
                                && !(currentActivity instanceof LandingActivity)
                                && !currentActivity.isFinishing()
                                ? new LandingRetryClickListener(this) : null;
                        Context context = currentActivity;
                        DialogFactory.show(
                                context,
                                getString(2131689942),
                                message,
                                context.getString(2131690049),
                                retryListener,
                                null);
                        return;
                    }
                    return;
                }
                break;
            }

            // Same as 1312 with LandingDialogClickListener, except that a null deviceId shows no
            // dialog at all.
            case 1313: {
                ConnectResultEvent connectResult = (ConnectResultEvent) event;
                if (connectResult.success) {
                    String deviceId = connectResult.deviceId;
                    String name = connectResult.deviceName;
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        String message = name != null && !name.isEmpty()
                                ? getString(2131689952, name)
                                : getString(2131689953);
                        if (deviceId != null) {
                            SesameData mostRecentSesame = SesameData.getLastUsedSesameData();
                            LandingDialogClickListener dialogClickListener = mostRecentSesame != null
                                    && mostRecentSesame.getDeviceId().equals(deviceId)
                                    && currentActivity instanceof DeviceAware
                                    && !(currentActivity instanceof LandingActivity)
                                    && !currentActivity.isFinishing()
                                    ? new LandingDialogClickListener(this) : null;
                            Context context = currentActivity;
                            DialogFactory.show(
                                    context,
                                    getString(2131689951),
                                    message,
                                    context.getString(2131690049),
                                    dialogClickListener,
                                    null);
                        }
                        return;
                    }
                    return;
                }
                break;
            }

            // Success for either code refreshes the keychain.
            case 1320:
            case 1321:
                if (((ConnectResultEvent) event).success) {
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.instance.fetchKeychain();
                    return;
                }
                break;

            default:
                break;
        }
    }

    /** The gateways the server lists for the account, stored as owned (with their owner keys) and put in the gateway list. */
    private static void syncGatewayList(ResultEvent evt) {
        // A failed result, a null response or a null list leaves stored gateways unchanged.
        GatewayListResponse response = (GatewayListResponse) evt.result;
        if (!evt.success || response == null || response.getGatewayList() == null) {
            return;
        }
        String ownerId = MemberPreference.preferences.getString("user_id", "");
        for (GatewayListResponse.Gateway item : response.getGatewayList()) {
            // Gateways are looked up by MAC address, then saved and handed to GatewayManager one
            // at a time.
            GatewayData gateway = GatewayData.getGatewayData(item.mac_addr);
            gateway.setPermission(0);
            gateway.setOwnerId(ownerId);
            gateway.setGatewayName(item.nickname);
            gateway.setCommonName(item.common_name);
            gateway.setGatewayPassword(item.password);
            gateway.setSesames(item.getSesamesJson());
            gateway.save();
            GatewayManager.getInstance().updateGateway(gateway.getGatewayId());
        }
    }

    /**
     * Rebuilds local Sesame access from the keychain list: each listed device is updated and
     * registered, recent UUIDs are recorded, and stored devices absent from the list lose access.
     * A failed result or null response changes nothing.
     */
    private static void syncKeychainList(ResultEvent evt) {
        if (evt.success) {
            KeychainListResponse response = (KeychainListResponse) evt.result;

            if (response == null) {
                return;
            }

            // Starts with every stored device id; each listed record removes its own id, so what
            // remains are devices the server no longer lists.
            List<String> unlinked = SesameData.getSesameDataIdList();

            // reset all sesame data
            for (KeychainResponse sesameRec : response) {
                SesameData sesame = SesameData.getSesameData(sesameRec.getSerial());
                sesame.setUUID(sesameRec.getDeviceId());
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                sesame.setOwnerId(MemberPreference.preferences.getString("user_id", ""));
                sesame.setAccessId(sesameRec.getAccessId());
                sesame.setDeviceName(sesameRec.getNickname());
                sesame.setDeviceType(sesameRec.getDeviceModel());
                // Access levels map to permissions: OWNER 0, MANAGER 1, GUEST 2; an unknown level
                // or a hidden record gives -1.
                if (!sesameRec.isHide()) {
                    switch (sesameRec.getAccessLevel()) {
                        case "OWNER":
                            sesame.setPermission(0);
                            break;

                        case "MANAGER":
                            sesame.setPermission(1);
                            break;

                        case "GUEST":
                            sesame.setPermission(2);
                            break;

                        default:
                            sesame.setPermission(-1);
                            break;
                    }
                } else {
                    sesame.setPermission(-1);
                }
                // Both the token as received and its AesGcmCipher.decrypt result are stored.
                sesame.setEncryptedDevicePassword(sesameRec.getToken());
                sesame.setDevicePassword(AesGcmCipher.decrypt(sesameRec.getToken()));
                sesame.setPeriod(sesameRec.getPeriod());
                sesame.setNotification(sesameRec.isNotification());
                sesame.save();

                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }
                String deviceId = sesame.getDeviceId();
                if (DeviceRegistry.instance == null) {
                    DeviceRegistry.instance = new DeviceRegistry();
                }
                DeviceRegistry.instance.register(deviceId);

                unlinked.remove(sesame.getDeviceId());
            }

            // sync UUIDs of owned and managed Sesames, at most 10
            ArrayList<String> uuids = new ArrayList<>();

            // Owned Sesames come first, then owner and manager Sesames; duplicate UUIDs are
            // skipped and each loop stops once 10 or more are collected, so with 12 owned Sesames
            // the first loop adds only the first 10.
            for (SesameData sesame : SesameData.getOwnedSesameDataList()) {
                if (!uuids.contains(sesame.getUUID())) {
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.instance.addRecentUuid(sesame.getUUID());
                    uuids.add(sesame.getUUID());
                }
                if (uuids.size() >= 10) {
                    break;
                }
            }

            for (SesameData sesame : SesameData.getOwnerManagerSesameDataList()) {
                if (!uuids.contains(sesame.getUUID())) {
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    AppState.Holder.instance.addRecentUuid(sesame.getUUID());
                    uuids.add(sesame.getUUID());
                }
                if (uuids.size() >= 10) {
                    break;
                }
            }

            // remove Sesame access on local devices that are not in the response
            for (String deviceId : unlinked) {
                if (DeviceRegistry.instance == null) {
                    DeviceRegistry.instance = new DeviceRegistry();
                }
                // A leftover device keeps its stored record but gets permission -1, as hidden
                // records do above.
                SesameDevice2 device = DeviceRegistry.instance.getDevice(deviceId);
                device.getSesameData().setPermission(-1);
                device.getSesameData().save();
            }
            return;
        }
    }

    /**
     * For each created activity: logs XMPP out when no user is logged in, sets the system UI
     * flags, and with a network either requests app info from LaunchingActivity or shows the
     * update dialog from the stored minimum.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (!AppState.isLoggedIn()) {
            XmppSender.getInstance().logout();
        }

        // lay out behind the system bars; light status bar from API 23
        activity.getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= 23 ? 9472 : 1280);

        if (NetUtilities.isNetworkAvailable(activity)) {
            if (activity instanceof LaunchingActivity) {
                // The app-info response comes back as result code 1584 in onMessageEvent, which
                // stores the minimum version.
                if (NetUtilities.isNetworkAvailable(this)) {
                    // The Retrofit service is created on first use and reused afterwards.
                    if (ApiClient2.service == null) {
                        ApiClient2.service = ApiClient2.getRetrofit().create(ServiceInterface.class);
                    }
                    Call<AppInfoResponse> call = ApiClient2.service.getAppInfo();
                    new ApiCallback<>(AppInfoResponse.class, 1584).enqueue(call);
                }
                return;
            }

            // LandingActivity and LegacyActivity never get the update dialog here; a never-stored
            // minimum is read as an empty string.
            if (!(activity instanceof LandingActivity) && !(activity instanceof LegacyActivity)) {
                // show app requires version update
                if (AppPreference.preferences == null) {
                    throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                if (DeviceUtils.isNewerVersion(AppPreference.preferences.getString("AppMinimalVersion", ""))) {
                    DialogFactory.show(
                            activity,
                            getString(2131689587),
                            getString(2131689857),
                            activity.getString(2131690049),
                            null,
                            new DialogFactory.UpdateListener(activity));
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start, count 0 to 1, counts as returning to the foreground; starts of
        // further activities skip this block.
        if (++startedCount == 1) {
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            // For a logged-in user, XmppSender in state 4 gets event 530, and event 1043 is
            // posted.
            if (AppState.isLoggedIn()) {
                if (XmppSender.getInstance().state == 4) {
                    XmppEvent xmppEvent = new XmppEvent(530);
                    EventBus.getDefault().post(xmppEvent);
                }
                ProtocolMessage startedEvent = new ProtocolMessage(1043);
                EventBus.getDefault().post(startedEvent);
            }

            // resume command queue when the app returns from background
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.resumeAll();

            LocationMonitor locationMonitor = LocationMonitor.getInstance();
            // Auto-unlock location monitoring is off in the foreground; onActivityStopped
            // recomputes it when the last activity stops.
            locationMonitor.monitoringEnabled.set(false);
            locationMonitor.handler.sendEmptyMessage(8002);

            // start Pinpoint session
            if (AnalyticsManager.instance == null) {
                AnalyticsManager.instance = new AnalyticsManager();
            }
            AnalyticsManager analyticsManager = AnalyticsManager.instance;
            // A Pinpoint failure is logged and does not stop the activity from starting.
            try {
                analyticsManager.pinpointManager.getSessionClient().startSession();
            } catch (Exception e) {
                Logger.info("AnalyticsManager", "start: " + e.toString());
            }
        }

        // always notify the change
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }
        // notifyStateChanged runs on every start, not only the first.
        DeviceStateMachineManager.instance.notifyStateChanged();
    }

    /**
     * currentActivity still holds the previous activity during the first checks, so they tell a
     * resume of the same activity from a switch to another; it is updated afterwards.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming the same activity restores a session older than 60 000 ms and reschedules the
        // scan refresh 30 s out; removeCallbacks first keeps at most one refresh pending.
        if (currentActivity == activity) {

            // refresh time if over 1 minute
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            AppState.Holder appState = AppState.Holder.instance;
            if (System.currentTimeMillis() - appState.lastLoginTime > 60000L) {
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                AppState.Holder.instance.restoreLoginSession();
            }

            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 30000L);
        }

        // A fast XMPP login is tried for the same activity or any DialogHost, if XmppSender allows
        // it.
        if ((currentActivity == activity || activity instanceof DialogHost)
                && XmppSender.getInstance().shouldTryFastLogin(activity)) {
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            AppState.Holder.autoLogin();
        }
        if (activity instanceof DialogHost) {
            ((DialogHost) activity).refreshDialog();
        }
        currentActivity = activity;

        // BLE scanning is paused and resumed by the application layer
        if (BleManager.instance == null) {
            BleManager.instance = new BleManager();
        }
        // Every resume starts a BLE scan; onActivityStopped stops it when the last activity stops.
        BleManager.instance.startBleScan();

        // ask logged-in users without a login provider to log in again
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        // A logged-in user with no stored login provider name gets a dialog whose dismissal logs
        // out, opens LaunchingActivity and finishes the current activity.
        if (AppState.isLoggedIn()) {
            SesameData.onAppUse();

            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            if (MemberPreference.preferences.getString("loginsProviderName", "").isEmpty()) {
                Context context = currentActivity;
                DialogFactory.show(
                        context,
                        getString(2131689587),
                        getString(2131689879),
                        context.getString(2131690049),
                        null,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (AppState.Holder.instance == null) {
                                    AppState.Holder.instance = new AppState.Holder();
                                }
                                AppState.Holder.logout();
                                // currentActivity is read at dismiss time, so the activity
                                // finished is whichever one is current then.
                                LaunchingActivity.start(currentActivity);
                                currentActivity.finish();
                            }
                        });
                return;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * The last stop, count 1 to 0, switches to background work: XMPP and protocol stop events,
     * paused and trimmed command queues, message 2 to each state machine, no scanning, recomputed
     * auto-unlock monitoring and an ended analytics session.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            // Event 531 pairs with the 530 sent on the first start and goes out only when
            // XmppSender is in state 4.
            if (XmppSender.getInstance().state == 4) {
                XmppEvent xmppEvent = new XmppEvent(531);
                EventBus.getDefault().post(xmppEvent);
            }

            ProtocolMessage stoppedEvent = new ProtocolMessage(1044);
            EventBus.getDefault().post(stoppedEvent);

            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.pauseAll();
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.trimQueue();

            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            DeviceStateMachineManager stateMachineManager = DeviceStateMachineManager.instance;
            // Iterates under the same stateMachines lock the 1281 branch holds while changing
            // refCount; machines without a handler are skipped.
            synchronized (stateMachineManager.stateMachines) {
                for (Map.Entry<String, DeviceStateMachine> entry : stateMachineManager.stateMachines.entrySet()) {
                    DeviceStateMachine stateMachine = entry.getValue();
                    Handler machineHandler = stateMachine.handler;
                    if (machineHandler != null) {
                        machineHandler.sendMessage(Message.obtain(stateMachine.handler, 2));
                    }
                }
            }

            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }
            BleManager.instance.stopBleScan();

            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            LocationMonitor locationMonitor = LocationMonitor.getInstance();
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            // startedCount is 0 now, so this is the background case of updateAutoUnlockMonitoring:
            // on only with the flag set and at least one auto-unlock Sesame.
            boolean monitoring = MemberPreference.preferences.getBoolean("auto_unlock_enabled", false)
                    && !SesameData.getAutoUnlockEnabledSesameDataList().isEmpty();
            locationMonitor.monitoringEnabled.set(monitoring);
            locationMonitor.handler.sendEmptyMessage(monitoring ? 8001 : 8002);

            // end Pinpoint session
            if (AnalyticsManager.instance == null) {
                AnalyticsManager.instance = new AnalyticsManager();
            }
            AnalyticsManager analyticsManager = AnalyticsManager.instance;
            try {
                analyticsManager.pinpointManager.getSessionClient().stopSession();
            } catch (Exception e) {
                Logger.info("AnalyticsManager", "stop: " + e.toString());
            }

            // Drops a scheduled scan refresh so refreshRunnable does not start a scan after the
            // app goes to the background.
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Runs handle for device, at once if the device is ready or after a connection, and reports
     * problems with a dialog on currentActivity that gets listener. inBackground lets MQTT stand
     * in for Bluetooth. With no current activity nothing happens, not even handle.onRun.
     */
    public final void unlockDevice(SesameDevice2 device,
                                   CancellableTask handle,
                                   DialogInterface.OnDismissListener listener,
                                   boolean inBackground) {
        if (currentActivity == null) {
            return;
        }

        // A null device means it was removed; any live pending operation is cancelled before the
        // dialog is shown.
        if (device == null) {
            if (pendingRequest != null
                    && !(pendingRequest.operation != null && pendingRequest.operation.isCancelled())) {
                if (pendingRequest.operation != null) {
                    pendingRequest.operation.cancel();
                }
            }

            // notify user device has been removed from device store
            Context context = currentActivity;
            DialogFactory.show(
                    context,
                    context.getString(2131690050),
                    context.getString(2131690139),
                    context.getString(2131690049),
                    null,
                    listener);
            return;
        }

        // check bluetooth state
        if (!inBackground || !device.isMqttAvailable()) {
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }
            BleManager bleManager = BleManager.instance;
            if ((bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState())
                    != BluetoothAdapter.STATE_ON) {
                if (pendingRequest != null
                        && !(pendingRequest.operation != null && pendingRequest.operation.isCancelled())) {
                    if (pendingRequest.operation != null) {
                        pendingRequest.operation.cancel();
                    }
                }

                // notify user to open ble adapter
                Context context = currentActivity;
                // The dialog's click listener is a RetryListener for this context; the caller's
                // listener is passed as the dismiss listener.
                DialogFactory.show(
                        context,
                        context.getString(2131689613),
                        context.getString(2131689614),
                        context.getString(2131690280),
                        new DialogFactory.RetryListener(context),
                        listener);
                return;
            }
        }

        // Foreground requests on an active Bluetooth link refresh the lock info first.
        if (!inBackground && device.isBtActive()) {
            device.refreshIlockInfo();
        }

        // A ready device runs the action at once, sends CMD_RESET_TIMEOUT and marks the handle
        // done, with no pending request stored.
        if (device.isAnyReady()) {
            handle.onRun();
            device.sendCommand(SesameCommand2.CMD_RESET_TIMEOUT.code, null, 0, 0);
            handle.markDone();
            return;
        }

        // wait for the connection result before running the action
        if (inBackground && !device.isMqttReady() || device.connectBt()) {
            handle.onRun();
            pendingRequest = new PendingRequest(device.deviceId, handle, listener);
            return;
        }

        // Otherwise no connection could be started: any live pending operation is cancelled and
        // the error dialog is shown.
        if (pendingRequest != null
                && !(pendingRequest.operation != null && pendingRequest.operation.isCancelled())) {
            if (pendingRequest.operation != null) {
                pendingRequest.operation.cancel();
            }
        }

        Context context = currentActivity;
        DialogFactory.show(
                context,
                context.getString(2131690050),
                context.getString(2131690139),
                context.getString(2131690049),
                null,
                listener);
    }

    /**
     * Returns true after cancelling a live pending operation, leaving the request in the field;
     * returns false and clears the field when there is none or it is already cancelled. A request
     * with a null operation counts as live.
     */
    public final boolean cancelPendingRequest() {
        if (pendingRequest != null
                && !(pendingRequest.operation != null && pendingRequest.operation.isCancelled())) {
            if (pendingRequest.operation != null) {
                pendingRequest.operation.cancel();
            }
            return true;
        }
        pendingRequest = null;
        return false;
    }

    /**
     * Registered in onCreate for location mode or provider changes.
     */
    final class AutoUnlockReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            updateAutoUnlockMonitoring();
        }
    }

    /**
     * Assigned only when onCreate falls back to the CONNECTIVITY_CHANGE broadcast.
     */
    private NetworkChangeReceiver networkReceiver;

    /**
     * Fallback listener for CONNECTIVITY_CHANGE; connect and disconnect broadcasts take the same
     * path.
     */
    final class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            onNetworkStateChanged(SesameApplication.this);
        }
    }

    /**
     * An action waiting for its device to connect; the connect result finishes or cancels it.
     */
    final class PendingRequest {
        /**
         * Compared with the deviceId of each 1281 connect result.
         */
        final String deviceId;
        final CancellableTask operation;
        /**
         * Given to the error dialog when the device is not ready after its connect result.
         */
        final DialogInterface.OnDismissListener listener;

        PendingRequest(String deviceId, CancellableTask operation, DialogInterface.OnDismissListener listener) {
            this.deviceId = deviceId;
            this.operation = operation;
            this.listener = listener;
        }

        /** Drops the request, so a later connect result cannot run the action again, and runs it. */
        void finish() {
            // Cleared only if this is still the current request, so finishing an old request after
            // unlockDevice stored a newer one leaves the newer one in place.
            if (pendingRequest == this) {
                pendingRequest = null;
            }
            operation.markDone();
        }
    }
}
