package app.sesame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.sesame.stub.BackendServer;
import app.sesame.stub.Gateway;
import app.sesame.stub.SesameLock;
import app.sesame.stub.XmppServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

import com.google.android.gms.location.places.ui.PlaceAutocompleteStandIn;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdMetadata;
import com.google.firebase.iid.TokenInfo;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as the manifest declares it (its application class, then its launcher
 * activity) with the stand-ins on 127.0.0.1, and does a phone's part from the lines of standard
 * input: screen, tap ID-NAME|TEXT, type ID-NAME TEXT, back, wait MS, bluetooth on|off, wifi SSID [open], turn STEPS, battery MV, launch, quit.
 * One Sesame lock stand-in is in the phone's Bluetooth reach. Its name keeps it out of
 * the test run; start it with {@code mvn -q test -Dtest=StartConsole} (it reads the standard input
 * of the mvn command, which surefire does not pass on to the test JVM).
 */
@RunWith(StartConsole.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.Gatt.class, Phone.Device.class, Phone.Adapter.class, Phone.Manager.class, Phone.Task.class, Phone.Install.class, Phone.Wifi.class, Phone.Running.class, Phone.Root.class, Phone.Facebook.class, Phone.Graph.class},
        instrumentedPackages = {"no.nordicsemi.android.dfu", "com.facebook"}, application = StartConsole.Installed.class)
public class StartConsole {

    /**
     * The app as the phone keeps it installed: its data folder and keystore keys as the last start left them
     * (in {@code phone/} of the stand-ins' state folder, written after each line and during waits; {@code -Dsesame.fresh=true} installs it afresh), with the permissions the person allowed.
     */
    public static class Installed extends SesameApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // before the manifest's providers start and write into the data folder
            super.attachBaseContext(base);
            try {
                Path kept = Paths.get(System.getProperty("sesame.state"), System.getProperty("sesame.phone", "phone"));
                if (Boolean.getBoolean("sesame.fresh")) {
                    copy(null, kept);
                } else if (Files.isDirectory(kept.resolve("data")) && Files.isDirectory(kept.resolve("keystore"))) {
                    copy(kept.resolve("data"), getDataDir().toPath());
                    for (Path key : Files.list(kept.resolve("keystore")).toList()) {
                        keystore().put(key.getFileName().toString(), new SecretKeySpec(Files.readAllBytes(key), "AES"));
                    }
                }
                if (Files.exists(kept.resolve("granted"))) {
                    // what the person allowed at run time (those granted at install, Phone.Install grants)
                    shadowOf(this).grantPermissions(Files.readAllLines(kept.resolve("granted")).toArray(new String[0]));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** What a phone keeps of the app when it stops: its data folder, keystore keys and granted permissions. */
        void keep() throws IOException, ReflectiveOperationException, PackageManager.NameNotFoundException {
            Path kept = Paths.get(System.getProperty("sesame.state"), System.getProperty("sesame.phone", "phone"));
            // the preferences' pending writes first, as Android does before an app stops
            Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
            // copied beside, then swapped in: a start stopped while copying keeps the last whole copy
            copy(getDataDir().toPath(), kept.resolve("data.new"));
            copy(null, kept.resolve("data"));
            Files.move(kept.resolve("data.new"), kept.resolve("data"));
            List<String> granted = new ArrayList<>();
            for (String permission : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                }
            }
            Files.write(kept.resolve("granted"), granted);
            copy(null, kept.resolve("keystore"));
            Files.createDirectories(kept.resolve("keystore"));
            for (Map.Entry<String, java.security.Key> key : keystore().entrySet()) {
                Files.write(kept.resolve("keystore").resolve(key.getKey()), key.getValue().getEncoded());
            }
        }

        /** The keys of the keystore provider that the start installed (outside the app's class loader). */
        @SuppressWarnings("unchecked")
        static Map<String, java.security.Key> keystore() throws ReflectiveOperationException {
            Field keys = java.security.Security.getProvider("AndroidKeyStore").getClass().getDeclaredField("KEYS");
            keys.setAccessible(true);
            return (Map<String, java.security.Key>) keys.get(null);
        }

        /** The folder from replaces what is at to (null: to is only deleted). */
        private static void copy(Path from, Path to) throws IOException {
            if (Files.exists(to)) {
                try (Stream<Path> old = Files.walk(to)) {
                    for (Path p : old.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
            }
            if (from != null) {
                Files.createDirectories(to.getParent());
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path p : files.toList()) {
                        Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Starts the stand-ins before Robolectric creates the application, which reads the setting that points at them. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            try {
                String local = System.getProperty("sesame.local", System.getenv("SESAME_LOCAL"));
                int port = local == null ? 0 : URI.create(local.contains("://") ? local : "http://" + local).getPort();
                // The stand-ins' accounts outlive a start, as a server's do; each start is a fresh install of the app.
                if (testClass == StartConsole.class && System.getProperty("sesame.state") == null) {
                    System.setProperty("sesame.state", "target/stand-ins");
                }
                BackendServer backend = new BackendServer();
                port = backend.start(Math.max(port, 0));
                new XmppServer(backend).start(5223, "build/certs/xmpp.p12");
                // The MQTT broker at the port of the app's ssl://mqtt.vendor.example:8883 (the setting moves only its host).
                app.sesame.stub.MqttBroker.start(app.sesame.stub.MqttBroker.PORT);
                AndroidKeyStoreProvider.install();
                if (local == null) {
                    System.setProperty("sesame.local", "http://127.0.0.1:" + port);
                }
            } catch (Exception e) {
                throw new InitializationError(e);
            }
        }

        /** The phone has Bluetooth LE, which the application checks in onCreate. */
        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Field features = sandbox.getRobolectricClassLoader().loadClass(ShadowPackageManager.class.getName()).getDeclaredField("systemFeatureList");
            features.setAccessible(true);
            ((Map<String, Boolean>) features.get(null)).put(PackageManager.FEATURE_BLUETOOTH_LE, true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /** The address of the lock stand-in near the phone. */
    static final String LOCK_ADDRESS = "C4:7C:8D:6A:2B:01";
    /** The address of the gateway stand-in near the phone. */
    static final String GATEWAY_ADDRESS = "38:56:10:00:2B:01";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Toast lastToast;
    /** A permission request that the system's dialog still asks about. */
    private ShadowActivity.PermissionsRequest asking;
    private ShadowActivity.PermissionsRequest answered;
    /** Sent home: the top screen stopped until launch. */
    private boolean home;
    /** Another app's screen over this one (a browser tab, a picker), until back. */
    private Intent outside;
    private Bitmap frame;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SesameLock lock = new SesameLock(LOCK_ADDRESS, "Sesame");
        Phone.near.add(lock);
        System.out.println("a Sesame lock is near the phone: " + LOCK_ADDRESS);
        Gateway gateway = new Gateway(GATEWAY_ADDRESS, "Gateway");
        gateway.reaches(lock);
        Phone.near.add(gateway);
        System.out.println("a gateway is near the phone: " + GATEWAY_ADDRESS);
        Phone.bluetooth(true);
        Phone.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(stdin(), StandardCharsets.UTF_8));
        String line;
        System.out.println(stack.isEmpty() ? "no activity left" : "started " + current().getClass().getName());
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "screen":
                        screen();
                        break;
                    case "tap":
                        String what = line.trim().substring(4).trim();
                        if (asking != null && (what.equals("Allow") || what.equals("Deny"))) {
                            answer(what.equals("Allow"));
                        } else {
                            tap(what);
                        }
                        break;
                    case "type":
                        // "dialog": the only field of the dialog shown (one with no id, as a code prompt's)
                        EditText field = words[1].equals("dialog") ? onlyField(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                                : (EditText) find(words[1], true);
                        field.requestFocus();
                        field.setText(words.length > 2 ? words[2] : "");
                        break;
                    case "scroll":
                        // a swipe to the end of a list: its last rows are laid out and bound
                        View list = find(words[1], true);
                        if (list instanceof android.support.v7.widget.RecyclerView) {
                            android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) list;
                            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
                        } else {
                            ((AdapterView<?>) list).setSelection(((AdapterView<?>) list).getCount() - 1);
                        }
                        break;
                    case "back":
                        Dialog dialog = ShadowDialog.getLatestDialog();
                        if (outside != null) {
                            // out of the other app: the one that started it gets its result (none) and comes back
                            ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
                            back.restart();
                            try {
                                shadowOf(back.get()).receiveResult(outside, Activity.RESULT_CANCELED, null);
                            } catch (RuntimeException notForResult) {
                                // it was not started for a result
                            }
                            back.resume();
                            outside = null;
                        } else if (dialog != null && dialog.isShowing()) {
                            dialog.onBackPressed();
                        } else {
                            current().onBackPressed();
                        }
                        break;
                    case "wait":
                        long ms = Long.parseLong(words[1]);
                        long end = System.currentTimeMillis() + ms;
                        long fetched = 0;
                        while (System.currentTimeMillis() < end) {
                            ShadowLooper.shadowMainLooper().idle();
                            frame();
                            if (System.currentTimeMillis() - fetched > 1000) {
                                fetched = System.currentTimeMillis();
                                settle(); // screens that closed or opened meanwhile, as on a phone
                                ((Installed) app).keep();
                            }
                            Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
                        }
                        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
                        break;
                    case "bluetooth":
                        Phone.bluetooth(words[1].equals("on"));
                        break;
                    case "wifi":
                        Phone.wifi(words[1], words.length > 2 && words[2].equals("open"));
                        break;
                    case "away":
                    case "near":
                        Phone.reach(words[1].equalsIgnoreCase(LOCK_ADDRESS) ? lock : gateway, words[0].equals("near"));
                        break;
                    case "network": {
                        // the phone's connection comes or goes: the app's network callbacks hear it
                        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
                        boolean on = words[1].equals("on");
                        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                        System.out.println("network " + words[1] + ": " + shadowOf(cm).getNetworkCallbacks().size() + " callback(s) of the app told");
                        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                            if (on) {
                                callback.onAvailable(ShadowNetwork.newInstance(1));
                            } else {
                                callback.onLost(ShadowNetwork.newInstance(1));
                            }
                        }
                        break;
                    }
                    case "location":
                        // the location mode switch (it broadcasts the mode's change)
                        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(words[1].equals("on"));
                        break;
                    case "notifications": {
                        // the notification shade
                        List<Notification> shade = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
                        for (int i = 0; i < shade.size(); i++) {
                            System.out.println("  " + (i + 1) + ": " + shade.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                                    + " - " + shade.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
                        }
                        System.out.println(shade.size() + " notification(s)");
                        break;
                    }
                    case "open":
                        // a tap on a notification in the shade
                        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(Integer.parseInt(words[1]) - 1).contentIntent.send();
                        break;
                    case "reboot":
                        // what a phone's start sends to the apps that ask for it
                        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
                        break;
                    case "turn":
                        lock.turnByHand(Integer.parseInt(words[1]));
                        break;
                    case "battery":
                        lock.setBattery(Integer.parseInt(words[1]));
                        break;
                    case "home":
                        // the app goes to the background, its screen stopped
                        if (!stack.isEmpty() && !home) {
                            stack.get(stack.size() - 1).pause().stop();
                            home = true;
                        }
                        break;
                    case "launch":
                        if (home && !stack.isEmpty()) {
                            // back in the foreground: the screen it left
                            stack.get(stack.size() - 1).restart().resume();
                        } else {
                            launch(launch);
                        }
                        home = false;
                        break;
                    case "gps": {
                        // a fix where the phone is now, the clock moved on as between the fixes the app asks for (3 min)
                        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMinutes(3));
                        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
                        fix.setLatitude(Double.parseDouble(words[1]));
                        fix.setLongitude(Double.parseDouble(words[2]));
                        fix.setAccuracy(10);
                        fix.setTime(System.currentTimeMillis());
                        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                        break;
                    }
                    case "quit":
                        return;
                    case "":
                        break;
                    default:
                        System.out.println("commands: screen, tap ID-NAME|TEXT, type ID-NAME|dialog TEXT, scroll ID-NAME, back, wait MS, bluetooth on|off, wifi SSID [open], network on|off, location on|off, reboot, notifications, open N, home, gps LAT LNG, turn STEPS, battery MV, launch, quit");
                        break;
                }
                settle();
                ((Installed) app).keep();
            } catch (Exception | Error e) {
                System.out.println("! " + e + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
            }
            if (stack.isEmpty()) {
                System.out.println("no activity left (launch starts the app again)");
            }
        }
    }

    /** The standard input of the mvn command (the test JVM's own is surefire's channel), else this JVM's. */
    private static InputStream stdin() throws Exception {
        for (ProcessHandle p = ProcessHandle.current().parent().orElse(null); p != null; p = p.parent().orElse(null)) {
            if (String.join(" ", p.info().arguments().orElse(new String[0])).contains("org.codehaus.plexus.classworlds")) {
                return new FileInputStream("/proc/" + p.pid() + "/fd/0");
            }
        }
        return System.in;
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
        }
        Activity caller = stack.isEmpty() ? null : current();
        // as on a phone: the caller pauses, the new screen starts and shows, then the caller stops
        ActivityController<? extends Activity> covered = caller != null && !caller.isFinishing() ? stack.get(stack.size() - 1).pause() : null;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent);
        // started for a result: it knows its caller (getCallingActivity), as on a phone
        for (ShadowActivity.IntentForResult asked; caller != null && (asked = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            if (asked.intent.filterEquals(intent)) {
                shadowOf(started.get()).setCallingActivity(caller.getComponentName());
            }
        }
        stack.add(started.setup());
        if (covered != null) {
            covered.stop();
        }
    }

    private static EditText onlyField(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = onlyField(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Firebase's part of the phone: the push messages waiting for the app's token go to its MESSAGING_EVENT service. */
    private static void deliverPushes(Application app) throws Exception {
        TokenInfo token = FirebaseInstanceId.store == null ? null
                : FirebaseInstanceId.store.getToken("", InstanceIdMetadata.getDefaultSenderId(FirebaseApp.getInstance()), "*");
        if (token == null) {
            return;
        }
        URL fetch = new URL(System.getProperty("sesame.local") + "/_fcm/" + token.token);
        List<Map<String, String>> messages;
        try (InputStream in = fetch.openStream()) {
            messages = new com.google.gson.Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() { }.getType());
        }
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        for (Map<String, String> message : messages) {
            for (ResolveInfo service : app.getPackageManager().queryIntentServices(event, 0)) {
                Intent push = new Intent(event).setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
                message.forEach(push::putExtra);
                app.startService(push);
            }
        }
    }

    /** Runs what is due on the main looper, follows the activities started and drops the finished ones. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        deliverPushes(app);
        for (int round = 0; round < 20; round++) {
            ShadowLooper.shadowMainLooper().idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    continue; // the system's permission dialog, answered by tap Allow or Deny
                }
                Intent place = PlaceAutocompleteStandIn.ACTION.equals(next.getAction()) ? PlaceAutocompleteStandIn.answer(next) : null;
                if (place != null) {
                    // Play services' place search answers at once with the place the query names
                    System.out.println("places: " + next.getStringExtra("initial_query"));
                    shadowOf(current()).receiveResult(next, Activity.RESULT_OK, place);
                    continue;
                }
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()) && !Phone.standIn(next)) {
                    System.out.println("started outside the app: " + next + " (back returns)");
                    if (!stack.isEmpty() && outside == null) {
                        stack.get(stack.size() - 1).pause().stop();
                    }
                    outside = next;
                } else {
                    launch(next);
                }
                continue;
            }
            boolean dropped = false;
            for (int i = stack.size() - 1; Phone.affinityFinished != null && i >= 0; i--) {
                if (stack.get(i).get() == Phone.affinityFinished) {
                    for (int j = 0; j < i; j++) {
                        stack.get(j).get().finish();
                    }
                    Phone.affinityFinished = null;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() || a.isDestroyed()) {
                    ActivityController<? extends Activity> c = stack.remove(i);
                    boolean open = !a.isDestroyed();
                    if (open) {
                        c.pause(); // as on a phone: stopped and destroyed once the screen beneath shows
                    }
                    if (i == stack.size() && i > 0) {
                        try {
                            shadowOf(stack.get(i - 1).get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                        } catch (RuntimeException notForResult) {
                            // the finished activity was not started for a result; another failure is the app's
                            if (!String.valueOf(notForResult.getMessage()).startsWith("No intent matches")) {
                                System.out.println("! " + notForResult);
                            }
                        }
                        stack.get(i - 1).restart().resume();
                    }
                    if (open) {
                        c.stop().destroy();
                    }
                    dropped = true;
                }
            }
            if (!dropped) {
                break;
            }
        }
        if (stack.isEmpty()) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request != null && request != answered && request != asking) {
            asking = request;
            System.out.println("system dialog: allow " + String.join(", ", request.requestedPermissions) + "? (tap Allow or Deny)");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The system's permission dialog, answered for every permission it asks about. */
    private void answer(boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[asking.requestedPermissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(asking.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(asking.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        answered = asking;
        asking = null;
        current().onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions, results);
    }

    /** Draws the shown windows, as a phone's display does every frame: drawers and scrollers move on in draw. */
    private void frame() {
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
        }
    }

    /** The shown windows of the current activity: its own, then its dialogs, top last. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            boolean otherActivity = false;
            for (ActivityController<? extends Activity> c : stack) {
                otherActivity |= c.get() != current() && c.get().getWindow().peekDecorView() == root;
            }
            // A dialog belongs to the activity its context wraps; a phone drops those of finished ones.
            Context context = root.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            otherActivity |= context instanceof Activity && context != current();
            if (!otherActivity && root.isShown()) {
                roots.add(root);
            }
        }
        if (!roots.contains(current().getWindow().getDecorView())) {
            roots.add(0, current().getWindow().getDecorView());
        }
        return roots;
    }

    private static void shownViews(View view, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            // The toolbar's menu or back icon, which has no id.
            return view instanceof ImageButton && view.getParent() instanceof Toolbar ? "navigation" : "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(view.getId());
        }
    }

    private void screen() throws Exception {
        System.out.println("activity: " + current().getClass().getName());
        if (asking != null) {
            System.out.println("  system dialog: allow " + String.join(", ", asking.requestedPermissions) + "? \"Allow\" \"Deny\"");
        }
        List<View> roots = windows();
        for (View root : roots) {
            List<View> views = new ArrayList<>();
            shownViews(root, views);
            for (View v : views) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
                if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null) {
                    text = "(" + ((EditText) v).getHint() + ")";
                }
                // Layouts are listed only when they take taps.
                boolean named = !idName(v).isEmpty() && (!(v instanceof ViewGroup) || v.isClickable());
                if (named || !text.isEmpty()) {
                    System.out.println("  " + v.getClass().getSimpleName() + (named ? " " + idName(v) : "") + (text.isEmpty() ? "" : " \"" + text + "\""));
                }
            }
        }
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            canvas.save();
            if (root != base) {
                canvas.drawColor(0x99000000);
                canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getPath());
    }

    /** The shown view whose id name (or a field's hint), or else whose text (a clickable one first), is the one given; top window first. */
    private View find(String what, boolean byIdOnly) {
        List<View> roots = windows();
        for (int pass = 0; pass < (byIdOnly ? 1 : 3); pass++) {
            for (int r = roots.size() - 1; r >= 0; r--) {
                List<View> views = new ArrayList<>();
                shownViews(roots.get(r), views);
                for (View v : views) {
                    if (pass == 0 ? idName(v).equals(what) || v instanceof EditText && what.equals(String.valueOf(((EditText) v).getHint()))
                            : v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(what) && (pass == 2 || v.isClickable())) {
                        return v;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no shown view " + what);
    }

    private void tap(String what) {
        View view = find(what, false);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ViewParent parent = v.getParent();
            if (v.isClickable() && v.isEnabled()) {
                v.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }
}
