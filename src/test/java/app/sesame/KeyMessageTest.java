package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sesame.stub.SesameLock;

import co.elvotor.sesame.model.SesameData;

import org.jivesoftware.smack.packet.Message;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * D1 received, D5: a guest who wasn't connected when invited gets the key message at the next sign-in,
 * finds the lock and unlocks it; removed by the owner, the guest's next sign-in gets the revoke, which
 * drops the lock (the key message before it is not taken again).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the sign-ins first: a later test in the JVM finds the app's singletons as the last left them
public class KeyMessageTest extends PhoneTest {
    private static final String OWNER = "keyed-owner@example.com", GUEST = "keyed-guest@example.com";

    @Test
    public void aGuestGetsTheKeyByChatUsesItAndLosesIt() throws Exception {
        signIn(OWNER, "secret-pass1");
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:09", "Sesame");
        String deviceId = "c47c8d6a2b09";
        register(lock, deviceId);
        inviteGuest(deviceId, GUEST);
        AppState.Holder.logout();

        signIn(GUEST, "secret-pass2");
        ConnectResultEvent key = (ConnectResultEvent) next(e -> e.code == 1310 || e.code == 1321);
        assertTrue(key.deviceId.equalsIgnoreCase(deviceId));
        await("the guest's key", () -> SesameData.getSesameData(deviceId).getPermission() == SesameData.PERMISSION_GUEST);
        connect(DeviceRegistry.getInstance().getDevice(deviceId));
        assertTrue(SesameManager.unlockSesame(deviceId, 1));
        await("the bolt unlocked by the guest", () -> !lock.isLocked());
        AppState.Holder.logout();

        logIn(OWNER, "secret-pass1");
        await("the owner's keychain", () -> SesameData.getSesameData(deviceId).getPermission() == SesameData.PERMISSION_OWNER);
        connect(DeviceRegistry.getInstance().getDevice(deviceId));
        readMembers(deviceId);
        removeGuest(deviceId, GUEST);
        assertEquals(1, lock.userCount());
        // invited and removed once more: the guest's next sign-in gets revoke, key, revoke
        inviteGuest(deviceId, GUEST);
        readMembers(deviceId);
        removeGuest(deviceId, GUEST);
        AppState.Holder.logout();

        logIn(GUEST, "secret-pass2");
        assertEquals(1312, next(e -> e.code == 1312 || e.code == 1310 || e.code == 1321).code);
        assertEquals(1310, next(e -> e.code == 1312 || e.code == 1310 || e.code == 1321).code);
        assertEquals(1312, next(e -> e.code == 1312 || e.code == 1310 || e.code == 1321).code);
        await("the lock gone", () -> SesameData.getSesameData(deviceId).getPermission() == SesameData.PERMISSION_NONE);
    }

    @Test
    public void aRevokeForAnotherLockLeavesThisOne() throws Exception {
        for (String id : new String[] {"c47c8d6a2b0a", "c47c8d6a2b0b"}) {
            SesameData data = SesameData.getSesameData(id);
            data.setPermission(SesameData.PERMISSION_GUEST);
            data.save();
        }
        Message revoke = new Message();
        revoke.setFrom("keyed-owner#example.com@xmpp.host.example/Smack");
        revoke.setBody("{\"type\":\"revoked_guest_key\",\"device_id\":\"C47C8D6A2B0B\"}");
        XmppSender.getInstance().processMessage(null, revoke);
        assertTrue(((ConnectResultEvent) next(e -> e.code == 1312)).success);
        assertEquals(SesameData.PERMISSION_NONE, SesameData.getSesameData("c47c8d6a2b0b").getPermission());
        assertEquals(SesameData.PERMISSION_GUEST, SesameData.getSesameData("c47c8d6a2b0a").getPermission());
    }
}
