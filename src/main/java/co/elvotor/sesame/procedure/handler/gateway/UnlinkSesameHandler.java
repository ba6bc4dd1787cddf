/*
 * Runs a four-step procedure that unlinks a Sesame device from a gateway. The steps are: read the
 * gateway's list of stored Sesame ids, unbind the pair over HTTP, send a remove-user command to
 * the Sesame, then write the slot found in the first step back to the gateway. onStepStarted sends
 * each step's request, and onStepCompleted matches incoming events to that step. A step ends when
 * it sets payload.success and payload.done under the payload lock. The slot index travels from the
 * first step to the last in payload.typeCode. resultCode and resultMessage live on the single
 * handler instance and feed the failure event that onFail posts.
 */
package co.elvotor.sesame.procedure.handler.gateway;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.sesame.GatewayCommand;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GattEvent;
import app.sesame.GatewayManager;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ProtocolMessage;
import app.sesame.RequestPayload;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;

/**
 * Built only through getInstance, so every procedure shares one handler and its resultCode and
 * resultMessage fields.
 */
public class UnlinkSesameHandler extends ProcedureHandler {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UnlinkSesameHandler instance;
    /**
     * Both callbacks switch on these names as strings, so a name changed here without the matching
     * case label leaves that step sending nothing and ignoring every event.
     */
    private final Procedure.ProcedureStep[] steps = new Procedure.ProcedureStep[]{
            new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_GET_SESAME_LIST", 10000),
            new Procedure.ProcedureStep("HTTP_UNBIND_SESAME_FROM_GATEWAY", 10000),
            new Procedure.ProcedureStep("GATT_SEND_CMD_REMOVE_USER", 10000),
            new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_SET_SESAME_ZERO", 10000)
    };
    /**
     * Each step start resets this to a default, and failure paths overwrite it; onFail reports
     * whatever value is current as the event's errorCode.
     */
    private int resultCode;
    /**
     * Set only when the HTTP unbind reports an error, and never cleared by the code here.
     */
    private String resultMessage;

    private UnlinkSesameHandler() {
    }

    public static UnlinkSesameHandler getInstance() {
        if (instance == null) {
            instance = new UnlinkSesameHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext context) {
        // The context must be a RequestPayload; any other type throws ClassCastException here.
        RequestPayload payload = (RequestPayload) context;
        String stepName;
        // An out-of-range step index gives an empty name, which matches no case, so nothing is
        // sent.
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
            stepName = "";
        }
        switch (stepName) {
            case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST":
                Logger.debug(tag, "onExecute[+], SUB_ACTION_UNLINK_SESAME_GATT_SEND_WRITE_CMD_GET_SESAME_LIST.");
                resultCode = 1297;
                // The payload lock is also taken by onStepCompleted, so the readiness checks and
                // these success and done writes do not interleave with result handling.
                synchronized (payload) {
                    if (payload.attributes.isAnyReady()) {
                        // The command carries a single zero byte as its body.
                        byte[] postonly = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x0).array();
                        payload.attributes.sendGattWriteCommand(GatewayCommand.CMD_GET_SESAME_LIST, postonly);
                    } else {
                        // If the gateway is not ready but the Sesame side is busy, the id list is
                        // requested another way; otherwise the step fails at once without waiting
                        // for an event.
                        if (payload.header.isBtBusy()) {
                            payload.attributes.requestSesames();
                        } else {
                            payload.success = false;
                            payload.done = true;
                        }
                    }
                }
                break;
            case "HTTP_UNBIND_SESAME_FROM_GATEWAY":
                Logger.debug(tag, "onExecute[+], SUB_ACTION_UNLINK_SESAME_HTTP_UNBIND_SESAME_FROM_GATEWAY.");
                resultCode = 1317;
                synchronized (payload) {
                    // The manager is created lazily before its static unbind call is used.
                    if (GatewayManager.instance == null) {
                        GatewayManager.instance = new GatewayManager();
                    }
                    // The Sesame id is sent uppercased, while the later list lookups compare it as
                    // stored.
                    GatewayManager.unbindGateway(payload.attributes.deviceId, payload.header.deviceId.toUpperCase());
                }
                break;
            case "GATT_SEND_CMD_REMOVE_USER":
                Logger.debug(tag, "onExecute[+], SUB_ACTION_UNLINK_SESAME_GATT_SEND_CMD_REMOVE_USER.");
                resultCode = 1297;
                synchronized (payload) {
                    // The command goes to the Sesame (header) and carries the gateway's raw id
                    // bytes, copied into a buffer of the same length.
                    if (payload.header.isAnyReady() || payload.header.isBtBusy()) {
                        Logger.debug(tag, "handleGattSendCmdRemoveUser[+], gateway Id len: " + payload.attributes.deviceIdBytes.length);
                        ByteBuffer payloadBuffer = ByteBuffer.allocate(payload.attributes.deviceIdBytes.length);
                        payloadBuffer.put(payload.attributes.deviceIdBytes);
                        payload.header.sendCommand(SesameCommand2.CMD_REMOVE_USER.code, payloadBuffer.array(), 0, 0);
                    } else {
                        payload.success = false;
                        payload.done = true;
                    }
                }
                break;
            case "GATT_SEND_WRITE_CMD_SET_SESAME_ZERO":
                Logger.debug(tag, "onExecute[+], SUB_ACTION_UNLINK_SESAME_GATT_SEND_WRITE_CMD_SET_SESAME_ZERO.");
                resultCode = 1297;
                synchronized (payload) {
                    if (payload.attributes.isAnyReady() || payload.attributes.isBound()) {
                        // payload.typeCode is the slot index set by the list step, so that step
                        // must have succeeded first.
                        payload.attributes.sendSesameSlot(payload.typeCode);
                    } else {
                        payload.success = false;
                        payload.done = true;
                    }
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event
    ) {
        RequestPayload payload = (RequestPayload) context;
        GattEvent gattEvent = null;
        ResultEvent resultEvent = null;
        ProtocolMessage protocolMessage = null;
        // Only event codes 270, 271, 769, 1040 and 1041 are handled, each cast to its event type;
        // any other code returns before the step lookup. At most one of the three locals is
        // non-null afterwards.
        switch (event.code) {
            case 270:
            case 271:
                gattEvent = (GattEvent) event;
                break;
            case 769:
                resultEvent = (ResultEvent) event;
                break;
            case 1040:
            case 1041:
                protocolMessage = (ProtocolMessage) event;
                break;
            default:
                return;
        }
        String stepName;
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
            stepName = "";
        }
        switch (stepName) {
            case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST":
                resultCode = 1297;
                // A GATT reply counts only when its command code is 775 and it comes from this
                // gateway's address.
                if (gattEvent != null && gattEvent.commandCode == 775 && gattEvent.address.contentEquals(payload.attributes.deviceId)) {
                    Logger.info(tag, "handleGattSendWriteCmdGetSesameListResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
                    synchronized (payload) {
                        Logger.info(tag, "handleGattSendWriteCmdGetSesameListResult[+], sesame: " + payload.header.deviceId.toLowerCase());
                        // A null id list is treated as empty here and in each lookup below.
                        final List<String> sesames = payload.attributes.sesameIds == null ? new ArrayList<>() : payload.attributes.sesameIds;
                        for (String sesameId : sesames) {
                            Logger.info(tag, "handleGattSendWriteCmdGetSesameListResult[+], sesame id: " + sesameId);
                        }
                        // The match is exact and case-sensitive against the header's id.
                        if (gattEvent.success && (payload.attributes.sesameIds == null ? new ArrayList<>() : payload.attributes.sesameIds).contains(payload.header.deviceId)) {
                            payload.success = true;
                            payload.done = true;
                            // Example: list ["a","b","c"] with header id "b" gives index 1, so
                            // typeCode is 1. The byte cast wraps indexes above 127 to negative
                            // values.
                            payload.typeCode = (byte) (payload.attributes.sesameIds == null ? new ArrayList<>() : payload.attributes.sesameIds).indexOf(payload.header.deviceId);
                            Logger.info(tag, "handleGattSendWriteCmdGetSesameListResult[+], sesameStoredPosition: " + payload.typeCode);
                        } else {
                            // 1283 marks that the list command failed or the Sesame was not in the
                            // list.
                            resultCode = 1283;
                            payload.success = false;
                            payload.done = true;
                        }
                    }
                }
                // This path accepts a protocol reply with code 1041 on port 0xF9 whose label is
                // the gateway id, and sets done whichever branch runs.
                if (protocolMessage != null && protocolMessage.code == 1041) {
                    if (protocolMessage.port == 0xF9 && protocolMessage.label.equals(payload.attributes.deviceId)) {
                        Logger.info(tag, "handleGattSendCmdGetSesameListResult[+], commandSuccess: " + protocolMessage.secure + ", result: " + protocolMessage.flags);
                        synchronized (payload) {
                            // As on the GATT path: 1283 when the command failed or the id is absent.
                            if (protocolMessage.secure && (payload.attributes.sesameIds == null ? new ArrayList<>() : payload.attributes.sesameIds).contains(payload.header.deviceId)) {
                                payload.typeCode = (byte) (payload.attributes.sesameIds == null ? new ArrayList<>() : payload.attributes.sesameIds).indexOf(payload.header.deviceId);
                                Logger.info(tag, "handleGattSendWriteCmdGetSesameListResult[+], sesameStoredPosition: " + payload.typeCode);
                                payload.success = true;
                            } else {
                                resultCode = 1283;
                                payload.success = false;
                            }
                            payload.done = true;
                        }
                    }
                }
                break;
            case "HTTP_UNBIND_SESAME_FROM_GATEWAY":
                // Only the unbind reply, request code 1539, is handled, and success also requires
                // a non-null result body.
                if (resultEvent != null && resultEvent.code == 769) {
                    if (resultEvent.requestCode == 1539) {
                        synchronized (payload) {
                            if (resultEvent.success && resultEvent.result != null) {
                                payload.success = true;
                                if (GatewayManager.instance == null) {
                                    GatewayManager.instance = new GatewayManager();
                                }
                                // After the server confirms, the pair is removed locally and
                                // action 12 is logged on the Sesame.
                                GatewayManager.removeSesameFromGateway(payload.attributes.deviceId, payload.header.deviceId);
                                payload.header.saveDeviceActionLog(12, payload.attributes.deviceId, 0);
                            } else {
                                // The server's error code and message replace the defaults so that
                                // onFail can report them.
                                resultCode = resultEvent.errorCode;
                                payload.success = false;
                                resultMessage = resultEvent.errorMessage;
                            }
                            payload.done = true;
                        }
                    }
                }
                break;
            case "GATT_SEND_CMD_REMOVE_USER":
                // Only event code 270 with command code 306 from the Sesame's address ends this
                // step, and it is marked successful whatever gattEvent.success says.
                if (gattEvent != null && gattEvent.code == 270 && gattEvent.commandCode == 306 && gattEvent.address.contentEquals(payload.header.deviceId)) {
                    Logger.info(tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess:" + gattEvent.success + ", result:" + gattEvent.result);
                    synchronized (payload) {
                        payload.success = true;
                        payload.done = true;
                    }
                }
                if (protocolMessage != null && protocolMessage.code == 1040) {
                    // The protocol path matches port 0x132 and compares description, not label,
                    // with the Sesame id.
                    if (protocolMessage.port == 0x132 && protocolMessage.description.equals(payload.header.deviceId)) {
                        Logger.info(tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess: " + protocolMessage.secure + ", result: " + protocolMessage.flags);
                        synchronized (payload) {
                            payload.success = true;
                            payload.done = true;
                        }
                    }
                }
                break;
            case "GATT_SEND_WRITE_CMD_SET_SESAME_ZERO":
                // Command code 774 from the gateway ends the step; here the GATT success flag is
                // passed through.
                if (gattEvent != null && gattEvent.commandCode == 774 && gattEvent.address.contentEquals(payload.attributes.deviceId)) {
                    Logger.info(tag, "handleGattSendWriteCmdSetSesameZeroResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
                    synchronized (payload) {
                        payload.success = gattEvent.success;
                        payload.done = true;
                    }
                }
                if (protocolMessage != null && protocolMessage.code == 1041) {
                    // The protocol path for the slot write uses port 0xF8 and the gateway id as
                    // label, and always marks success.
                    if (protocolMessage.port == 0xF8 && protocolMessage.label.equals(payload.attributes.deviceId)) {
                        Logger.info(tag, "handleGattSendCmdSetSesameZeroResult[+], commandSuccess: " + protocolMessage.secure + ", result: " + protocolMessage.flags);
                        synchronized (payload) {
                            payload.success = true;
                            payload.done = true;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext context
    ) {
        Logger.debug(tag, "onSuccess[+], EVT_ASYNC_ACTION_UNLINK_SESAME_DONE.");
        RequestPayload payload = (RequestPayload) context;
        // The Sesame lock is released before disconnecting; the gateway's list is then refreshed
        // by a direct command or by requestSesames, depending on its state.
        payload.header.releaseLock();
        payload.header.disconnectBt();
        if (payload.attributes.isPermissionNone()) {
            byte[] postonly = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x0).array();
            payload.attributes.sendGattWriteCommand(GatewayCommand.CMD_GET_SESAME_LIST, postonly);
        } else if (payload.attributes.isConnecting()) {
            payload.attributes.requestSesames();
        }
        // Code 1294 is used for both the success event here and the failure event in onFail, which
        // differ only in success and the error fields.
        ConnectResultEvent event = new ConnectResultEvent(1294);
        event.deviceId = payload.header.deviceId;
        event.gatewayId = payload.attributes.deviceId;
        event.success = true;
        EventBus.getInstance().post(event);
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context
    ) {
        RequestPayload payload = (RequestPayload) context;
        synchronized (payload) {
            // step must be a valid index here; unlike the step callbacks there is no empty-name
            // fallback.
            Logger.debug(tag, "onFail[+], EVT_ASYNC_ACTION_UNLINK_SESAME_DONE, step: " + getProcedures()[step].name);
            synchronized (payload.header) {
                if (payload.header != null) {
                    payload.header.releaseLock();
                    ConnectResultEvent event = new ConnectResultEvent(1294);
                    event.deviceId = payload.header.deviceId;
                    event.gatewayId = payload.attributes.deviceId;
                    event.success = false;
                    event.step = step;
                    // This is the failing step's default code, 1283 from the list check, or the
                    // server's code from the unbind step.
                    event.errorCode = resultCode;
                    event.errorMessage = resultMessage;
                    EventBus.getInstance().post(event);
                    // The Bluetooth state is set to 2 only after the failure event is posted.
                    payload.header.setBtState(2);
                }
            }
        }
    }
}
