package app.sesame;

import static org.junit.Assert.assertEquals;

import app.sesame.stub.Gateway;

import org.junit.Test;

/**
 * The gateway jobs through the app's classes as the app joins them: adding the gateway stand-in
 * near the phone (its key exchange, with the backend's signatures); GatewayRemoteTest goes on to
 * a lock linked to it.
 */
public class GatewayTest extends PhoneTest {

    @Test
    public void addNearbyGateway() throws Exception {
        signIn("gateway-owner@example.com", "secret-pass1");
        Gateway gateway = new Gateway("38:56:10:00:3C:01", "Gateway");
        GatewayDevice device = addGateway(gateway, "385610003c01");
        assertEquals(0, device.gatewayData.getPermission());
        // the owner key both sides derived opens the gateway's commands: its nickname, sealed with it
        assertEquals("385610003c01", gateway.nickname());
    }
}
