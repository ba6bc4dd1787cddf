/*
 * Checks that ProcedureRecord.find maps procedure ids to their handlers against a fixed table, one
 * id at a time. Each row pairs an id with the object its handler class's getInstance returns. A
 * single loop looks each id up and compares its record's handler field by identity. The table
 * covers the sesame, gateway, guest, manager, IFTTT and server handler groups, for ids 0 to 26
 * plus 28, 35 and 36.
 */
package app.sesame;

import static org.junit.Assert.assertSame;

import co.elvotor.sesame.procedure.handler.gateway.BindNewGatewayHandler;
import co.elvotor.sesame.procedure.handler.gateway.LinkSesameHandler;
import co.elvotor.sesame.procedure.handler.gateway.RemoveGatewayHandler;
import co.elvotor.sesame.procedure.handler.gateway.RenameGatewayHandler;
import co.elvotor.sesame.procedure.handler.gateway.ResetWifiSSIDHandler;
import co.elvotor.sesame.procedure.handler.gateway.UnlinkSesameHandler;
import co.elvotor.sesame.procedure.handler.guest.AddGuestHandler;
import co.elvotor.sesame.procedure.handler.guest.RemoveGuestHandler;
import co.elvotor.sesame.procedure.handler.guest.UpdateGuestHandler;
import co.elvotor.sesame.procedure.handler.ifttt.AddIFTTTHandler;
import co.elvotor.sesame.procedure.handler.ifttt.RemoveIFTTTHandler;
import co.elvotor.sesame.procedure.handler.manager.AddManagerHandler;
import co.elvotor.sesame.procedure.handler.manager.RemoveManagerHandler;
import co.elvotor.sesame.procedure.handler.server.FederatedAddHandler;
import co.elvotor.sesame.procedure.handler.server.FederatedDeleteHandler;
import co.elvotor.sesame.procedure.handler.server.FederatedLoginHandler;
import co.elvotor.sesame.procedure.handler.server.GetSesameGuestKeysHandler;
import co.elvotor.sesame.procedure.handler.server.GetSesameLogsHandler;
import co.elvotor.sesame.procedure.handler.server.GetUserProfileHandler;
import co.elvotor.sesame.procedure.handler.server.ProcessChatMessageHandler;
import co.elvotor.sesame.procedure.handler.server.SendSesameLogsHandler;
import co.elvotor.sesame.procedure.handler.server.UpdateSesameStatusHandler;
import co.elvotor.sesame.procedure.handler.server.UpdateUserProfileHandler;
import co.elvotor.sesame.procedure.handler.sesame.BindNewSesameHandler;
import co.elvotor.sesame.procedure.handler.sesame.ClearSesamePowerReloadHandler;
import co.elvotor.sesame.procedure.handler.sesame.LoadSesameDataHandler;
import co.elvotor.sesame.procedure.handler.sesame.LoadSesameHistoryHandler;
import co.elvotor.sesame.procedure.handler.sesame.LoadSesameVersionHandler;
import co.elvotor.sesame.procedure.handler.sesame.RemoveSesameHandler;
import co.elvotor.sesame.procedure.handler.sesame.RenameSesameHandler;

import org.junit.Test;

/**
 * Plain JUnit class: unlike the device tests it neither extends PhoneTest nor names a runner or
 * shadows, since it only builds the table and calls find.
 */
public class ProcedureRecordTest {
    @Test
    public void eachProcedureIdFindsItsHandler() {
        // Thirty rows, each an Object pair of boxed id and handler. Ids 27 and 29 through 34 have
        // no row, so what find does for them is not checked here. A new procedure needs its own
        // row, under the id its record uses.
        Object[][] table = {
                {0, BindNewSesameHandler.getInstance()}, {1, RenameSesameHandler.getInstance()},
                {2, RemoveSesameHandler.getInstance()}, {3, LoadSesameHistoryHandler.getInstance()},
                {4, LoadSesameVersionHandler.getInstance()}, {5, LoadSesameDataHandler.getInstance()},
                {6, ClearSesamePowerReloadHandler.getInstance()}, {7, BindNewGatewayHandler.getInstance()},
                {8, LinkSesameHandler.getInstance()}, {9, UnlinkSesameHandler.getInstance()},
                {10, ResetWifiSSIDHandler.getInstance()}, {11, RenameGatewayHandler.getInstance()},
                {12, RemoveGatewayHandler.getInstance()}, {13, AddGuestHandler.getInstance()},
                {14, UpdateGuestHandler.getInstance()}, {15, RemoveGuestHandler.getInstance()},
                {16, AddManagerHandler.getInstance()}, {17, RemoveManagerHandler.getInstance()},
                {18, AddIFTTTHandler.getInstance()}, {19, RemoveIFTTTHandler.getInstance()},
                {20, GetSesameGuestKeysHandler.getInstance()}, {21, SendSesameLogsHandler.getInstance()},
                {22, GetSesameLogsHandler.getInstance()}, {23, UpdateSesameStatusHandler.getInstance()},
                {24, ProcessChatMessageHandler.getInstance()}, {25, UpdateUserProfileHandler.getInstance()},
                {26, GetUserProfileHandler.getInstance()}, {28, FederatedLoginHandler.getInstance()},
                {35, FederatedAddHandler.getInstance()}, {36, FederatedDeleteHandler.getInstance()},
        };
        // Rows are checked in order and the first mismatch stops the test, so a fault in a later
        // row shows only once the earlier rows pass.
        for (Object[] row : table) {
            // assertSame, not assertEquals: the record must hold the very instance getInstance
            // gives, so a second handler object would fail even if it compared equal. The id is
            // cast back from its boxed Integer and also names the failing row in the message, e.g.
            // "procedure 13" for the guest add handler.
            assertSame("procedure " + row[0], row[1], ProcedureRecord.find((Integer) row[0]).handler);
        }
    }
}
