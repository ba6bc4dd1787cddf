package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.sesame.stub.Gateway;
import app.sesame.stub.SesameLock;

import co.elvotor.sesame.model.SesameData;

import java.util.List;

import org.junit.Test;

/**
 * The remote route (E3, E4, F4, B2 remote) through the app's classes as the app joins them: a lock
 * linked to a gateway on Wi-Fi, out of the phone's reach, unlocked through the gateway and the MQTT
 * broker.
 */
public class GatewayRemoteTest extends PhoneTest {

    @Test
    public void unlockLinkedLockThroughTheGateway() throws Exception {
        signIn("remote-owner@example.com", "secret-pass1");
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:05", "Sesame");
        String deviceId = "c47c8d6a2b05";
        SesameDevice2 sesame = register(lock, deviceId);
        // the lock's screen holds it, as the app does for the lock it shows
        DeviceStateMachineManager.getInstance().lock(deviceId);
        Gateway gateway = new Gateway("38:56:10:00:3C:02", "Gateway");
        gateway.reaches(lock);
        String gatewayId = "385610003c02";
        GatewayDevice device = addGateway(gateway, gatewayId);

        // E3: on Wi-Fi, the gateway reboots and connects to the broker; the app links to it again
        assertTrue(GatewayManager.getInstance().resetGateWifiSSIDWithPassword(gatewayId, "HomeNet", "secretpass"));
        await("the gateway on Wi-Fi", gateway::wifiJoined);
        await("the gateway linked again", () -> {
            Phone.scan();
            if (device.getBtState() == 2) {
                device.connectBt();
            }
            return device.getBtState() == 6;
        });
        await("the lock connected", () -> {
            Phone.scan();
            return sesame.getBtState() == 6;
        });
        // E4: the lock linked; its record then names the gateway's common name, which its messages carry
        assertTrue(GatewayManager.getInstance().linkSesame(gatewayId, deviceId));
        ConnectResultEvent linked = (ConnectResultEvent) next(e -> e.code == 1293);
        assertTrue("failed at step " + linked.step + " with " + linked.errorCode, linked.success);
        assertEquals(List.of(deviceId), gateway.sesames());
        AppState.Holder.getInstance().fetchDevice(SesameData.getSesameData(deviceId).getUUID());
        await("the common name", () -> gateway.commonName().equals(SesameData.getSesameData(deviceId).getGatewayCommonName()));
        await("the app's MQTT session", () -> MqttManager.getInstance().state == 4);
        // C6 near the lock: CMD_ADD_USER goes over Bluetooth and through the gateway, which can't reach the lock the phone holds
        assertTrue(SesameManager.addIFTTT(deviceId));
        ConnectResultEvent api = (ConnectResultEvent) next(e -> e.code == 1303);
        assertTrue("failed at step " + api.step + " with " + api.errorCode, api.success);

        // B2 remote: out of the phone's reach, the held lock goes on through the gateway
        Phone.reach(lock, false);
        await("the lock reached through the gateway", sesame::isMqttReady);
        // the settings' version and data, as the screen loads them, through the gateway: CMD_LOAD_DATA, then its record (characteristic 32)
        assertTrue(SesameManager.loadVersionFromSesame(deviceId) && SesameManager.loadDataFromSesame(deviceId));
        ConnectResultEvent data = (ConnectResultEvent) next(e -> e.code == 1288);
        assertTrue("failed with " + data.errorCode, data.success);
        assertTrue(lock.isLocked());
        assertTrue(SesameManager.unlockSesame(deviceId, 1));
        await("the bolt unlocked", () -> !lock.isLocked());
        assertFalse(lock.linked());
    }
}
