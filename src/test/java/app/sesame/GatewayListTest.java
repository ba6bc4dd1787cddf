package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sesame.stub.Gateway;

import co.elvotor.sesame.model.GatewayData;

import org.junit.Test;

/**
 * A sign-in on a phone that keeps no gateway lists the gateway the account owns, as the server
 * lists it, with the owner key that seals its commands.
 */
public class GatewayListTest extends PhoneTest {

    @Test
    public void signInListsTheAccountsGateway() throws Exception {
        signIn("gateway-keeper@example.com", "secret-pass1");
        GatewayDevice added = addGateway(new Gateway("38:56:10:00:3C:02", "Gateway"), "385610003c02");
        String ownerKey = added.gatewayData.getGatewayPassword();
        // signed out, the phone keeps no gateway, as on a new install
        AppState.Holder.logout();
        assertTrue(GatewayData.getOwnedGatewayDataList().isEmpty());
        logIn("gateway-keeper@example.com", "secret-pass1");
        await("the gateway listed", () -> GatewayData.getOwnedGatewayDataList().size() == 1);
        assertEquals("385610003c02", GatewayData.getOwnedGatewayDataList().get(0).getGatewayName());
        assertEquals(ownerKey, GatewayManager.getInstance().getGateway("385610003c02").gatewayData.getGatewayPassword());
    }
}
