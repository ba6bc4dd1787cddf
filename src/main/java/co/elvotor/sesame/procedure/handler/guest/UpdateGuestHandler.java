/*
 * Changes a guest's access period in two steps: first it sends a set-guest-period command to the
 * device with the guest id and a fixed-size period block, then it sends an update-guest command
 * over XMPP that carries the guest's nickName as the period. onStepStarted sends each step's
 * command. onStepCompleted filters the incoming events, and a step ends when it sets success and
 * done on the shared TypedMessage while holding its lock. onSuccess stores the new period in
 * UserData and posts a positive ConnectResultEvent. onFail posts a failed one with the step index
 * and the resultCode and errorMessage fields, which the latest step left behind.
 */
package co.elvotor.sesame.procedure.handler.guest;

import co.elvotor.sesame.model.UserData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.sesame.ProtocolMessage;
import app.sesame.CommandType;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GattEvent;
import app.sesame.GuestEntry;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.XmppEvent;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.SesameCommand2;
import app.sesame.SesameManager;
import app.sesame.TypedMessage;
import app.sesame.XmppSender;

public class UpdateGuestHandler extends ProcedureHandler {

    /**
     * There is one shared handler, so its fields, resultCode and errorMessage among them, carry
     * over from one procedure run to the next.
     */
    private static UpdateGuestHandler instance;

    /**
     * The steps are dispatched by name, so these names must match the case labels in both switch
     * statements. Their order puts the device command before the XMPP update.
     */
    private final Procedure.ProcedureStep[] steps;
    /**
     * onFail reports this failure code. Each step presets it when it starts, and a result handler
     * replaces it with a more specific code when the step fails.
     */
    private int resultCode;
    /**
     * Only the protocol-message failure path sets this, and nothing clears it, so a later failure
     * can report text left by an earlier run.
     */
    private String errorMessage;

    private UpdateGuestHandler() {
        super();
        steps = new Procedure.ProcedureStep[] {
                new Procedure.ProcedureStep("GATT_SEND_CMD_SET_GUEST_PERIOD", 10_000),
                new Procedure.ProcedureStep("XMPP_SEND_CMD_UPDATE_GUEST", 10_000),
        };
    }

    /**
     * Creates the handler on the first call, and every later call returns that same object.
     */
    public static UpdateGuestHandler getInstance() {
        if (instance == null) {
            instance = new UpdateGuestHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext context) {
        // The context must be a TypedMessage whose payload is a SesameManager.GuestInfo, because
        // both steps and onSuccess cast to these types.
        TypedMessage message = (TypedMessage) context;
        String stepName = "";
        // If step is out of range, the exception is swallowed and stepName stays empty, so neither
        // case runs and no command is sent.
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception ignored) {
        }

        switch (stepName) {
            case "GATT_SEND_CMD_SET_GUEST_PERIOD":
                // This code is preset so that a failure in this step reports it to onFail unless a
                // result handler replaces it.
                resultCode = 1297;
                synchronized (message) {
                    // The guest id's ASCII bytes lead the command payload.
                    byte[] guestIndex = HexUtils.asciiBytes(((SesameManager.GuestInfo) message.payload).guestId);
                    List<GuestEntry> guestPeriodList = new ArrayList<>();
                    // The list holds only one default GuestEntry, so the period bytes come from
                    // that entry's default fields and not from the GuestInfo.
                    guestPeriodList.add(new GuestEntry());

                    // The capacity is the guest id bytes plus 15. With one entry the pad loop
                    // writes 15 - 5 = 10 bytes, so the buffer fills exactly only when head, middle
                    // and tail together take five bytes. For example, a 6-byte id gives a 21-byte
                    // payload.
                    ByteBuffer bb = ByteBuffer.allocate(guestIndex.length + 15);
                    bb.put(guestIndex);

                    for (GuestEntry popEntry : guestPeriodList) {
                        bb.put(popEntry.head);
                        bb.put(popEntry.middle);
                        bb.put(popEntry.tail);
                    }

                    // pad the unused period slots with 0xff
                    for (int i = 0; i < 15 - 5 * guestPeriodList.size(); i++) {
                        bb.put( (byte) 0xff);
                    }

                    HexUtils.process(bb.array());
                    Logger.flush();

                    // bb.array() returns the whole backing array, so all guestIndex.length + 15
                    // bytes are sent whatever the buffer position is.
                    message.header.sendCommand(SesameCommand2.CMD_SET_GUEST_PERIOD.code, bb.array(), 0, 0);
                }
                break;
            case "XMPP_SEND_CMD_UPDATE_GUEST":
                // This is preset so that a failure in the XMPP step is reported with this code.
                resultCode = 1308;
                synchronized (message) {
                    HashMap<String, Object> payload = new HashMap<>();
                    // The period field is filled from the guest's nickName. onSuccess writes
                    // the same value to the stored user data.
                    payload.put("type", CommandType.CMD_UPDATE_GUEST);
                    payload.put("device_id", message.header.deviceId.toUpperCase());
                    // The guest id is sent as a JID built by XmppSender, and the device id is
                    // upper-cased.
                    payload.put("guest_id", XmppSender.toXmppJid(( (SesameManager.GuestInfo) message.payload).guestId));
                    payload.put("period", ((SesameManager.GuestInfo) message.payload).nickName);

                    XmppSender xmppManager = XmppSender.getInstance();
                    xmppManager.sendCommand(payload);
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        TypedMessage message = (TypedMessage) context;

        GattEvent gattEvent = null;
        ProtocolMessage protocolCommandResult = null;
        XmppEvent loginResult = null;

        // Only these three event codes are handled. Any other event returns at once and leaves the
        // current step waiting.
        switch (event.code) {
            case 270:
                gattEvent = (GattEvent) event;
                break;
            case 1040:
                protocolCommandResult = (ProtocolMessage) event;
                break;
            case 526:
                loginResult = (XmppEvent) event;
                break;
            default:
                return;
        }
        // GATT results from another device are dropped, so they cannot complete this message's
        // step.
        if (gattEvent != null && !gattEvent.address.contentEquals(message.header.deviceId)) {
            return;
        }

        String stepName = "";
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception ignored)
        {
        }

        switch (stepName) {
            case "GATT_SEND_CMD_SET_GUEST_PERIOD":
                // A GATT result for command code 322 ends the step. The return skips the
                // protocol-message check below.
                if (gattEvent != null && gattEvent.code == 270
                        && gattEvent.commandCode == 322) {
                    Logger.debug(tag, "handleGattSendCmdSetGuestPeriodResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
                    synchronized (message) {
                        if (gattEvent.success) {
                            message.success = true;
                        } else {
                            resultCode = 1296;
                            message.success = false;
                        }
                        message.done = true;
                    }
                    return;
                }
                // This is the second way to complete the step: a ProtocolMessage for port 322
                // whose description equals the device id. On failure, its flags become the error
                // text.
                if (protocolCommandResult != null && protocolCommandResult.code
                        == 1040) {
                    if (protocolCommandResult.port == 322
                            && protocolCommandResult.description.equals(
                            message.header.deviceId)) {
                        Logger.debug(tag, "handleGattSendCmdSetGuestPeriodResult[+], commandSuccess: "
                                + protocolCommandResult.secure + ", result: "
                                + protocolCommandResult.flags);
                        synchronized (message) {
                            if (protocolCommandResult.secure) {
                                message.success = true;
                            } else {
                                resultCode = 1356;
                                errorMessage = String.valueOf(protocolCommandResult.flags);
                                message.success = false;
                            }
                            message.done = true;
                        }
                    }
                }
                break;
            case "XMPP_SEND_CMD_UPDATE_GUEST":
                // The step completes only on the XMPP result for CMD_UPDATE_GUEST, so replies to
                // other commands are ignored.
                if (loginResult != null && loginResult.code == 526
                        && loginResult.commandId == CommandType.CMD_UPDATE_GUEST.commandId) {
                    Logger.debug(tag,
                            "handleXmppSendCmdUpdateGuestResult[+], commandSuccess: " + loginResult.success);
                    synchronized (message) {
                        if (loginResult.success) {
                            message.success = true;
                        } else {
                            resultCode = 1307;
                            message.success = false;
                        }
                        message.done = true;
                    }
                }
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext context) {
        Logger.debug(tag, "onSuccess[+], EVT_ASYNC_ACTION_UPDATE_GUEST_DONE.");
        TypedMessage message = (TypedMessage) context;

        // The record is found by the upper-cased device id and the guest id, the same upper-cased
        // device id used in the XMPP step. The nickName is then saved as its period.
        UserData userData = UserData.getUserData(message.header.deviceId.toUpperCase(), ((SesameManager.GuestInfo) message.payload).guestId);
        userData.setPeriod(((SesameManager.GuestInfo) message.payload).nickName);
        userData.save();

        // onSuccess and onFail both post code 1299, so listeners tell the outcomes apart by the
        // success flag.
        ConnectResultEvent connectResult = new ConnectResultEvent(1299);
        connectResult.deviceId = message.header.deviceId;
        connectResult.success = true;
        EventBus.getInstance().post(connectResult);
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context) {
        // Here the step array is indexed without a guard, unlike the guarded lookups above, so
        // step must be in range.
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_UPDATE_GUEST_DONE, step: "
                + getProcedures()[step].name);
        ConnectResultEvent connectResult = new ConnectResultEvent(1299);
        connectResult.success = false;
        connectResult.step = step;
        // resultCode holds whatever the last step start or failure branch set.
        connectResult.errorCode = resultCode;
        connectResult.errorMessage = errorMessage;
        EventBus.getInstance().post(connectResult);
    }
}
