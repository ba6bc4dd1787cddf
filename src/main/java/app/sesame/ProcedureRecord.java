package app.sesame;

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

/**
 * The handler that runs each procedure id (the ids of SesameManager's, GatewayManager's and
 * AppState's procedures), and the tag it logs under.
 */
public final class ProcedureRecord {
    public final String tag;
    public final ProcedureHandler handler;

    private ProcedureRecord(String tag, ProcedureHandler handler) {
        this.tag = tag;
        this.handler = handler;
    }

    /**
     * An id with no handler gets one with no steps, so the dispatcher passes over it. The worker and
     * the bus threads both ask; the handlers' lazy getInstance must not be entered by two at once
     * (two instances: a step's result went to one, the next step started on the other).
     */
    public static synchronized ProcedureRecord find(int key) {
        ProcedureHandler handler;
        switch (key) {
            case 0: handler = BindNewSesameHandler.getInstance(); break;
            case 1: handler = RenameSesameHandler.getInstance(); break;
            case 2: handler = RemoveSesameHandler.getInstance(); break;
            case 3: handler = LoadSesameHistoryHandler.getInstance(); break;
            case 4: handler = LoadSesameVersionHandler.getInstance(); break;
            case 5: handler = LoadSesameDataHandler.getInstance(); break;
            case 6: handler = ClearSesamePowerReloadHandler.getInstance(); break;
            case 7: handler = BindNewGatewayHandler.getInstance(); break;
            case 8: handler = LinkSesameHandler.getInstance(); break;
            case 9: handler = UnlinkSesameHandler.getInstance(); break;
            case 10: handler = ResetWifiSSIDHandler.getInstance(); break;
            case 11: handler = RenameGatewayHandler.getInstance(); break;
            case 12: handler = RemoveGatewayHandler.getInstance(); break;
            case 13: handler = AddGuestHandler.getInstance(); break;
            case 14: handler = UpdateGuestHandler.getInstance(); break;
            case 15: handler = RemoveGuestHandler.getInstance(); break;
            case 16: handler = AddManagerHandler.getInstance(); break;
            case 17: handler = RemoveManagerHandler.getInstance(); break;
            case 18: handler = AddIFTTTHandler.getInstance(); break;
            case 19: handler = RemoveIFTTTHandler.getInstance(); break;
            // reloadSesame: the device's guest keys, read again from the server
            case 20: handler = GetSesameGuestKeysHandler.getInstance(); break;
            // requestSesameSetup, for every lock once the network is back: unsent logs go up
            case 21: handler = SendSesameLogsHandler.getInstance(); break;
            // the two offsets (lock, keychain) in a double[2] payload
            case 22: handler = GetSesameLogsHandler.getInstance(); break;
            // after the lock's state is read: battery, lock state and version go to the server
            case 23: handler = UpdateSesameStatusHandler.getInstance(); break;
            case 24: handler = ProcessChatMessageHandler.getInstance(); break;
            case 25: handler = UpdateUserProfileHandler.getInstance(); break;
            case 26: handler = GetUserProfileHandler.getInstance(); break;
            case 28: handler = FederatedLoginHandler.getInstance(); break;
            case 35: handler = FederatedAddHandler.getInstance(); break;
            case 36: handler = FederatedDeleteHandler.getInstance(); break;
            default: handler = new ProcedureHandler(); break;
        }
        return new ProcedureRecord("[" + key + "]" + handler.getClass().getSimpleName(), handler);
    }
}
