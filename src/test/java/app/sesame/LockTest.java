package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.sesame.stub.SesameLock;

import android.view.View;

import co.elvotor.sesame.R;
import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.model.SesameData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The lock jobs: a signed-in user registers the Sesame lock stand-in near the phone and turns its
 * bolt, all through the app's classes as the app joins them; then the rules they rest on, the
 * lock's refusal of commands not signed with its user's password and the app's reading of the
 * lock's records.
 */
public class LockTest extends PhoneTest {
    @Test
    public void registerNearbyLockThenUnlockAndLockIt() throws Exception {
        String email = "owner@example.com";
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:02", "Sesame");
        String deviceId = "c47c8d6a2b02";
        signIn(email, "secret-pass1");

        // C1, B6: the lock registered and calibrated; B2: as the knob does, unlock it, then lock it, on the same link
        SesameDevice2 device = calibrate(lock, deviceId);
        assertTrue(lock.isLocked());
        assertTrue(SesameManager.unlockSesame(deviceId, 1));
        await("the bolt unlocked", () -> !lock.isLocked() && !device.isLocked());
        assertTrue(SesameManager.lockSesame(deviceId, 5));
        await("the bolt locked", () -> lock.isLocked() && device.isLocked());
        // B2 on the landing screen: the knob unlocks, then takes the next tap again
        View knob = Robolectric.buildActivity(LandingActivity.class).setup().get().findViewById(R.id.lock_table_knob);
        await("the knob", () -> knob.isShown() && knob.isClickable());
        knob.performClick();
        await("the bolt unlocked by the knob", () -> !lock.isLocked());
        await("the knob ready again", knob::isClickable);

        // C3: renamed on the lock (its Bluetooth name) and in the owner's keychain
        assertTrue(SesameManager.renameSesame(deviceId, "Back door"));
        ConnectResultEvent renamed = (ConnectResultEvent) next(e -> e.code == 1284);
        assertTrue("failed with " + renamed.errorCode, renamed.success);
        assertEquals("Back door", lock.name);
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
}
