package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sesame.stub.SesameLock;

import co.elvotor.sesame.model.DeviceActionLog;

import java.util.List;

import org.junit.Test;

/**
 * B8: the lock's actions, logged to the server as they happen, come back through the history
 * tab's fetch (procedure 22, the newest page), newest first.
 */
public class HistoryTest extends PhoneTest {

    @Test
    public void historyListsTheLocksActionsNewestFirst() throws Exception {
        signIn("history-owner@example.com", "secret-pass1");
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:06", "Sesame");
        String deviceId = "c47c8d6a2b06";
        SesameDevice2 device = register(lock, deviceId);
        assertTrue(SesameManager.unlockSesame(deviceId, 1));
        await("the bolt unlocked", () -> !device.isLocked());
        assertTrue(SesameManager.lockSesame(deviceId, 5));
        await("the bolt locked", device::isLocked);
        // F5: the two records reach the server, and then are no longer marked to be sent
        await("the records sent once", () -> DeviceActionLog.getDeviceActionLogs(deviceId).size() + DeviceActionLog.getDeviceActionLogs(deviceId.toUpperCase()).size() >= 2
                && DeviceActionLog.getDeviceActionLogs(deviceId).stream().noneMatch(DeviceActionLog::isShouldUpload)
                && DeviceActionLog.getDeviceActionLogs(deviceId.toUpperCase()).stream().noneMatch(DeviceActionLog::isShouldUpload));

        // as the history tab asks for the newest page (offsets 0), until both actions have reached the server
        List<DeviceActionLog> logs = null;
        for (int tries = 0; tries < 10 && (logs == null || logs.size() < 2); tries++) {
            TypedMessage<double[]> fetch = new TypedMessage<>(22);
            fetch.header = device;
            fetch.payload = new double[]{0, 0};
            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }
            CommandDispatcher.instance.submitProcedure(fetch);
            assertTrue(((ConnectResultEvent) next(e -> e.code == 1307)).success);
            logs = DeviceActionLog.getDeviceActionLogs(deviceId.toUpperCase());
            logs.removeIf(l -> !DeviceActionLog.deviceAction2String(l.getAction()).matches("ACTION (UN)?LOCK"));
        }
        assertEquals(2, logs.size());
        assertEquals("ACTION LOCK", DeviceActionLog.deviceAction2String(logs.get(0).getAction()));
        assertEquals("ACTION UNLOCK", DeviceActionLog.deviceAction2String(logs.get(1).getAction()));
    }
}
