package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import app.sesame.stub.Gateway;
import app.sesame.stub.SesameLock;

import co.elvotor.sesame.R;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.response.KeychainListResponse;
import co.elvotor.sesame.network.response.KeychainResponse;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * What the device tests share: the app's events as they come, a signed-in user, and a lock
 * stand-in registered, calibrated and connected, and a gateway stand-in added, through the app's classes
 * (C1, B6, E1). The device tests run on the start's runner with the phone's shadows; a subclass adds its own.
 */
@RunWith(StartConsole.Runner.class)
@Config(shadows = {Phone.Gatt.class, Phone.Device.class, Phone.Adapter.class, Phone.Manager.class, Phone.Task.class, Phone.Install.class,
        Phone.Facebook.class, Phone.Graph.class}, instrumentedPackages = "com.facebook")
public abstract class PhoneTest {
    final List<Procedure.ProcedureEvent> events = new CopyOnWriteArrayList<>();
    private ActivityController<SignInActivity> signInScreen;

    @Subscribe
    public void onEvent(Procedure.ProcedureEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (signInScreen != null) {
            // gone with the test's app: it would take the next test's sign-in results
            signInScreen.pause().stop().destroy();
        }
        Phone.stop();
    }

    /** The lock near the phone, bound to the signed-in user, its locked position set where the knob is, connected. */
    SesameDevice2 register(SesameLock lock, String deviceId) throws Exception {
        SesameDevice2 device = calibrate(lock, deviceId);
        // as at the app's next start: the link gone, the lock seen again (its flags read anew) connects as its screen connects it
        long seen = device.getSesameData().getLatestDiscoveredTime();
        device.disconnectBt();
        await("the lock seen ready", () -> {
            Phone.scan();
            return device.flagBit5 && device.getBtState() == 2 && device.getSesameData().getLatestDiscoveredTime() > seen;
        });
        connect(device);
        return device;
    }

    /** The lock near the phone, bound to the signed-in user and its locked position set where the knob is, on the link that bound it. */
    SesameDevice2 calibrate(SesameLock lock, String deviceId) throws Exception {
        // C1: the lock advertises, the app's registry gets a device for it, connects and binds it.
        Phone.near.add(lock);
        Phone.bluetooth(true);
        await("the lock in the registry", () -> {
            Phone.scan();
            return DeviceRegistry.getInstance().getDevice(deviceId) != null;
        });
        SesameDevice2 device = DeviceRegistry.getInstance().getDevice(deviceId);
        assertTrue(device.connectNewBt());
        assertTrue(((ConnectResultEvent) next(e -> e.code == 1281)).success);
        assertTrue(SesameManager.bindNewSesame(device, "Front door"));
        ConnectResultEvent bound = (ConnectResultEvent) next(e -> e.code == 1283);
        assertTrue("failed at step " + bound.step + " with " + bound.errorCode, bound.success);
        // the keychain fetched after the bind lists the lock; the app takes its id and key from it
        ResultEvent<?> keychain = (ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1585
                && listed((ResultEvent<?>) e, deviceId) != null);
        KeychainResponse listed = listed(keychain, deviceId);
        assertEquals("OWNER", listed.getAccessLevel());
        await("the keychain applied", () -> listed.getAccessId().equals(SesameData.getSesameData(deviceId).getAccessId()));
        SesameData data = SesameData.getSesameData(deviceId);
        assertEquals(0, data.getPermission());
        assertEquals(listed.getDeviceId(), data.getUUID());
        assertEquals(1, lock.userCount());

        // B6: calibrated where the knob is, the lock is set and locked.
        assertTrue(SesameManager.setSesameLockAngle(deviceId, 0));
        await("the lock set", device::isLockSet);
        assertTrue(lock.isLocked());
        return device;
    }

    /** The app connects the lock as a screen would (again if a link attempt of its own got there first). */
    static void connect(SesameDevice2 device) throws InterruptedException {
        await("the lock connected", () -> {
            Phone.scan();
            if (device.getBtState() == 2) {
                device.connectBt();
            }
            return device.getBtState() == 6;
        });
    }

    /** E1: the gateway seen, connected as new, bound to the signed-in user; the app's gateway. */
    GatewayDevice addGateway(Gateway gateway, String gatewayId) throws Exception {
        Phone.reach(gateway, true);
        Phone.bluetooth(true);
        await("the gateway seen", () -> {
            Phone.scan();
            return GatewayManager.getInstance().getGateway(gatewayId) != null;
        });
        GatewayDevice device = GatewayManager.getInstance().getGateway(gatewayId);
        await("the gateway's advertisement", device::isBleAvailable);
        assertTrue(device.connectNewBt());
        assertTrue(((ConnectResultEvent) next(e -> e.code == 1291)).success);
        assertTrue(GatewayManager.getInstance().bindNewSesame(gatewayId, gatewayId));
        ConnectResultEvent bound = (ConnectResultEvent) next(e -> e.code == 1292);
        assertTrue("failed at step " + bound.step + " with " + bound.errorCode, bound.success);
        assertTrue(gateway.isOwned());
        return device;
    }

    /** D1: the guest's key on the lock and the server, and sent by chat, as GuestInviteActivity asks. */
    void inviteGuest(String deviceId, String email) throws InterruptedException {
        assertEquals(1025, SesameManager.addGuest(deviceId, "Front door", AesGcmCipher.generateToken(), email, ""));
        ConnectResultEvent added = (ConnectResultEvent) next(e -> e.code == 1298);
        assertTrue("failed at step " + added.step + " with " + added.errorCode, added.success);
    }

    /** The lock's members as the server lists them (procedure 20, as the history tab asks). */
    void readMembers(String deviceId) throws InterruptedException {
        assertTrue(SesameManager.reloadSesame(deviceId));
        ConnectResultEvent members = (ConnectResultEvent) next(e -> e.code == 1306);
        assertTrue("failed at step " + members.step + " with " + members.errorCode, members.success);
    }

    /** D3: the guest's key off the lock and the server, and the revoke sent, as GuestUserActivity asks. */
    void removeGuest(String deviceId, String email) throws InterruptedException {
        assertTrue(SesameManager.removeGuest(deviceId, email));
        ConnectResultEvent removed = (ConnectResultEvent) next(e -> e.code == 1300);
        assertTrue("failed at step " + removed.step + " with " + removed.errorCode, removed.success);
    }

    static KeychainResponse listed(ResultEvent<?> keychain, String deviceId) {
        for (KeychainResponse key : keychain.success ? (KeychainListResponse) keychain.result : new KeychainListResponse()) {
            if (key.getSerial().equalsIgnoreCase(deviceId)) {
                return key;
            }
        }
        return null;
    }

    /** Signs up, then signs in on the app's sign-in screen; done once the XMPP login (1305) succeeds. */
    void signIn(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CognitoManager manager = CognitoManager.getInstance();
        String code = signUp(email, password, () -> (ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1555));
        manager.confirmSignUp(email, code);
        assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1556)).success);
        logIn(email, password);
    }

    /** Signs in on the app's sign-in screen; done once the XMPP login (1305) succeeds. */
    void logIn(String email, String password) throws Exception {
        if (signInScreen != null) {
            // the last sign-in's screen gone, as after a phone's move on: it would take this sign-in's results too
            signInScreen.pause().stop().destroy();
        }
        signInScreen = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = signInScreen.get();
        ((EditText) activity.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) activity.findViewById(R.id.sign_in_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        ConnectResultEvent login = (ConnectResultEvent) next(e -> e.code == 1305);
        assertTrue("XMPP login failed: " + login.errorCode, login.success);
    }

    /**
     * Signs up as SignUpActivity does, with standard output captured until the result (1555) comes;
     * the confirmation code the stand-in printed for the e-mail.
     */
    static String signUp(String email, String password, Callable<ResultEvent<?>> result) throws Exception {
        CognitoManager manager = CognitoManager.getInstance();
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", email);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            manager.userPool.signUpInBackground(email, password, attributes, null, new SignUpCallback(manager, email, password, email, null));
            assertTrue(result.call().success);
        } finally {
            System.setOut(out);
        }
        Matcher code = Pattern.compile("code for " + Pattern.quote(email) + " .*: (\\d{6})").matcher(printed.toString());
        assertTrue(code.find());
        return code.group(1);
    }

    /** The first event so far that matches, waiting for it (it is taken off the list). */
    Procedure.ProcedureEvent next(Predicate<Procedure.ProcedureEvent> match) throws InterruptedException {
        Procedure.ProcedureEvent[] found = new Procedure.ProcedureEvent[1];
        await("an event", () -> {
            for (Procedure.ProcedureEvent e : events) {
                if (match.test(e)) {
                    events.remove(e);
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Idles the main looper until the condition holds: procedures run on workers, GATT callbacks on the binder thread. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowMainLooper().idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // what the app logged last, to tell where it stopped
                List<org.robolectric.shadows.ShadowLog.LogItem> logged = org.robolectric.shadows.ShadowLog.getLogs();
                logged.subList(Math.max(0, logged.size() - 60), logged.size()).forEach(l -> System.out.println(l.tag + ": " + l.msg));
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
