package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sesame.stub.SesameLock;

import co.elvotor.sesame.model.SesameData;

import org.junit.Test;

/**
 * C2: the owner removes the lock as the settings' delete row does: the service bot unregisters it,
 * the backend drops it with its keys, the lock forgets its users and the app drops its record.
 */
public class RemoveLockTest extends PhoneTest {

    @Test
    public void removeTheLockForGood() throws Exception {
        signIn("removal-owner@example.com", "secret-pass1");
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:07", "Sesame");
        String deviceId = "c47c8d6a2b07";
        register(lock, deviceId);
        assertEquals(1, lock.userCount());

        assertTrue(SesameManager.unregisterSesame(deviceId));
        ConnectResultEvent removed = (ConnectResultEvent) next(e -> e.code == 1285);
        assertTrue("failed with " + removed.errorCode, removed.success);
        assertEquals(0, lock.userCount());
        await("the app's record dropped", () -> SesameData.getSesameData(deviceId).getPermission() == SesameData.PERMISSION_NONE);
    }
}
