package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import app.sesame.stub.SesameLock;

import co.elvotor.sesame.R;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.response.KeychainListResponse;
import co.elvotor.sesame.network.response.KeychainResponse;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The lock jobs: a signed-in user registers the Sesame lock stand-in near the phone and turns its
 * bolt, all through the app's classes as the app joins them; then the rules they rest on, the
 * lock's refusal of commands not signed with its user's password and the app's reading of the
 * lock's records.
 */
@RunWith(StartConsole.Runner.class)
@Config(shadows = {Phone.Gatt.class, Phone.Device.class, Phone.Adapter.class, Phone.Manager.class, Phone.Task.class, Phone.Install.class})
public class LockTest {
    private final List<Procedure.ProcedureEvent> events = new CopyOnWriteArrayList<>();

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
        Phone.stop();
    }

    @Test
    public void registerNearbyLockThenUnlockAndLockIt() throws Exception {
        String email = "owner@example.com";
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:02", "Sesame");
        String deviceId = "c47c8d6a2b02";
        signIn(email, "secret-pass1");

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

        // B2: calibrated where the knob is, the lock is set and locked; the app unlocks and locks it.
        assertTrue(SesameManager.setSesameLockAngle(deviceId, 0));
        await("the lock set", device::isLockSet);
        assertTrue(lock.isLocked());
        // Leaving the calibration drops the link; seen again, the lock says it is ready to turn.
        device.disconnectBt();
        await("the lock seen ready", () -> {
            Phone.scan();
            return device.flagBit5 && device.getBtState() == 2;
        });
        // the app connects it as a screen would (again if a link attempt of its own got there first)
        await("the lock connected", () -> {
            if (device.getBtState() == 2) {
                device.connectBt();
            }
            return device.getBtState() == 6;
        });
        // as the knob does: unlock a locked lock, then lock it
        assertTrue(SesameManager.unlockSesame(deviceId, 1));
        await("the bolt unlocked", () -> !lock.isLocked() && !device.isLocked());
        assertTrue(SesameManager.lockSesame(deviceId, 5));
        await("the bolt locked", () -> lock.isLocked() && device.isLocked());
    }

    @Test
    public void lockRefusesACommandSignedWithAnotherPassword() {
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:03", "Sesame");
        SesameDevice2 owner = holder(lock, 0x11);
        SesameDevice2 other = holder(lock, 0x22);
        assertEquals(1, write(lock, owner, SesameCommand2.CMD_ADD_USER, addUser(owner)));
        assertEquals(1, write(lock, owner, SesameCommand2.CMD_SET_LOCK, null));
        assertTrue(lock.isLocked());

        // the same access key, another password: refused, the bolt stays
        assertEquals(3, write(lock, other, SesameCommand2.CMD_UNLOCK, null));
        assertTrue(lock.isLocked());
        assertEquals(1, write(lock, owner, SesameCommand2.CMD_UNLOCK, null));
        assertFalse(lock.isLocked());
    }

    @Test
    public void lockRecordsParseThroughTheAppsParsers() {
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:04", "Sesame");
        SesameDevice2 owner = holder(lock, 0x33);
        assertEquals(1, write(lock, owner, SesameCommand2.CMD_ADD_USER, addUser(owner)));

        // a value without the valid bit (angles not set) is no reading
        assertNull(DataParser.parseFromBytes(lock.read(GattUuids.ilockReadUuid)));
        assertEquals(1, write(lock, owner, SesameCommand2.CMD_SET_LOCK, null));
        owner.updateIlockValue(DataParser.parseFromBytes(lock.read(GattUuids.ilockReadUuid)));
        assertTrue(owner.isLockSet());
        assertTrue(owner.isLocked());
        assertEquals(6.0, owner.getBatteryVoltage(), 0.001);

        // the status record's battery byte is the lock's charge in percent
        lock.setBattery(5000);
        owner.updateIlockStatus(StatusParser.parse(lock.read(GattUuids.ilockRxUuid)));
        assertEquals(50.0, owner.getBatteryLevel(), 0.001);
        assertEquals(1, owner.ilockStatus.userCount);
    }

    /** A phone's holder of a key to the lock: a 16-byte access key, a 16-byte password of that byte, the advertised address. */
    private static SesameDevice2 holder(SesameLock lock, int password) {
        SesameDevice2 device = new SesameDevice2(SesameData.getSesameData(lock.address.replace(":", "").toLowerCase()));
        device.accessKey = new byte[16];
        Arrays.fill(device.accessKey, (byte) 0x5A);
        device.devicePassword = new byte[16];
        Arrays.fill(device.devicePassword, (byte) password);
        device.lastAdvBytes = Arrays.copyOfRange(lock.manufacturerData(), 1, 7);
        return device;
    }

    /** CMD_ADD_USER's payload as the bind procedure builds it: owner, access key, password. */
    private static byte[] addUser(SesameDevice2 device) {
        return ByteBuffer.allocate(1 + device.accessKey.length + device.devicePassword.length)
                .put((byte) 1).put(device.accessKey).put(device.devicePassword).array();
    }

    private static int write(SesameLock lock, SesameDevice2 device, SesameCommand2 command, byte[] payload) {
        return write(lock, packets(PayloadFilter.signCommand(command.code, payload, device, false)));
    }

    /** Writes the packets to the lock's command characteristic; the status code of its reply. */
    private static int write(SesameLock lock, List<byte[]> packets) {
        for (byte[] packet : packets) {
            assertTrue(lock.write(GattUuids.ilockStatusUuid, packet));
        }
        return StatusParser.parse(lock.read(GattUuids.ilockRxUuid)).statusCode;
    }

    /** A signed command in packets as GattWriteCommandTask sends it: header 1 first, 2 middle, 4 last, 19 bytes each. */
    private static List<byte[]> packets(byte[] command) {
        List<byte[]> packets = new ArrayList<>();
        for (int at = 0; at < command.length; at += 19) {
            int end = Math.min(command.length, at + 19);
            byte[] packet = new byte[end - at + 1];
            packet[0] = (byte) (end == command.length ? 4 : at == 0 ? 1 : 2);
            System.arraycopy(command, at, packet, 1, end - at);
            packets.add(packet);
        }
        return packets;
    }

    private static KeychainResponse listed(ResultEvent<?> keychain, String deviceId) {
        for (KeychainResponse key : keychain.success ? (KeychainListResponse) keychain.result : new KeychainListResponse()) {
            if (key.getSerial().equalsIgnoreCase(deviceId)) {
                return key;
            }
        }
        return null;
    }

    /** Signs up, then signs in on the app's sign-in screen; done once the XMPP login (1305) succeeds. */
    private void signIn(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CognitoManager manager = CognitoManager.getInstance();
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", email);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            manager.userPool.signUpInBackground(email, password, attributes, null, new SignUpCallback(manager, email, password, email, null));
            assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1555)).success);
        } finally {
            System.setOut(out);
        }
        Matcher code = Pattern.compile("code for " + Pattern.quote(email) + " .*: (\\d{6})").matcher(printed.toString());
        assertTrue(code.find());
        manager.confirmSignUp(email, code.group(1));
        assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1556)).success);

        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) activity.findViewById(R.id.sign_in_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        ConnectResultEvent login = (ConnectResultEvent) next(e -> e.code == 1305);
        assertTrue("XMPP login failed: " + login.errorCode, login.success);
    }

    /** The first event so far that matches, waiting for it (it is taken off the list). */
    private Procedure.ProcedureEvent next(Predicate<Procedure.ProcedureEvent> match) throws InterruptedException {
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
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowMainLooper().idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
