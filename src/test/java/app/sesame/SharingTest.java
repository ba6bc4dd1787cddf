package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sesame.stub.SesameLock;

import co.elvotor.sesame.model.UserData;

import org.junit.Test;

/**
 * D1-D3: the owner shares the lock through the app's procedures; the member's key goes to the lock,
 * the server and, by chat, to the member; removed, the guest's key leaves the lock and the server.
 */
public class SharingTest extends PhoneTest {

    @Test
    public void inviteAGuestAndAManagerThenRemoveTheGuest() throws Exception {
        signIn("share-owner@example.com", "secret-pass1");
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:08", "Sesame");
        String deviceId = "c47c8d6a2b08";
        register(lock, deviceId);

        inviteGuest(deviceId, "share-guest@example.com");
        assertEquals(2, lock.userCount());
        // invited again: the server answers "already added" (1330), which the handler takes as done
        inviteGuest(deviceId, "share-guest@example.com");
        assertEquals(2, lock.userCount());
        assertEquals(1025, SesameManager.addManager(deviceId, "Front door", AesGcmCipher.generateToken(), "share-manager@example.com"));
        ConnectResultEvent manager = (ConnectResultEvent) next(e -> e.code == 1301);
        assertTrue("failed at step " + manager.step + " with " + manager.errorCode, manager.success);
        assertEquals(3, lock.userCount());

        // the members as the server lists them (procedure 20); the guest's row names its key on the lock
        readMembers(deviceId);
        assertEquals(1, UserData.getGuestUserDataList(deviceId).size());
        removeGuest(deviceId, "share-guest@example.com");
        assertEquals(2, lock.userCount());
        // the "already added" answer skipped that run only: the next guest's key goes to the lock
        inviteGuest(deviceId, "share-guest2@example.com");
        assertEquals(3, lock.userCount());
    }
}
