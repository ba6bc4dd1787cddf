/*
 * Removes a guest's access in three steps: a remove-user command to the device over GATT, a revoke
 * of the same access on the server over HTTP, and an XMPP notice to the guest. Both the GATT
 * command and the revoke use an access id derived from the guest id and the device id, and the
 * TypedMessage payload here is the guest id as a String. As in the add flow, onStepStarted starts
 * each step and sets a default resultCode, and onStepCompleted ends it from a matching event.
 * onSuccess and onFail post a ConnectResultEvent with code 1300.
 */
package co.elvotor.sesame.procedure.handler.guest;

import android.util.Base64;

import co.elvotor.sesame.model.UserData;

import java.util.HashMap;

import app.sesame.AppState;
import app.sesame.ApiCallback;
import app.sesame.GattEvent;
import app.sesame.ProtocolMessage;
import app.sesame.ConnectResultEvent;
import app.sesame.CredentialsHolder;
import app.sesame.EventBus;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;
import app.sesame.CommandType;
import app.sesame.XmppSender;

import retrofit2.Call;

public class RemoveGuestHandler extends ProcedureHandler {
    /**
     * The device is changed before the server, and the XMPP notice comes last. onFail here sends
     * no rollback request.
     */
    private final Procedure.ProcedureStep[] steps = new Procedure.ProcedureStep[] {
            new Procedure.ProcedureStep("GATT_SEND_CMD_REMOVE_USER", 10000),
            new Procedure.ProcedureStep("HTTP_SEND_CMD_REMOVE_GUEST", 10000),
            new Procedure.ProcedureStep("XMPP_SEND_CMD_REVOKE_GUEST_KEY", 10000),
    };

    /**
     * Created lazily by getInstance. All runs share this object, so resultCode and failMessage
     * describe only the latest run.
     */
    private static RemoveGuestHandler instance;

    private RemoveGuestHandler() {}

    public static RemoveGuestHandler getInstance() {
        if(null == instance) {
            instance = new RemoveGuestHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    /**
     * The default error code set by each step as it starts. It is replaced by a reply's specific
     * code on failure and reported by onFail.
     */
    private int resultCode;
    private String failMessage;

    @Override
    public final void onStepStarted(final int stepIndex, final Procedure.ProcedureContext context) {
        final TypedMessage typedMessage = (TypedMessage) context;
        String step = "";
        try {
            // An index outside steps leaves step empty, so no case runs and the step does nothing.
            step = getProcedures()[stepIndex].name;
        } catch(final Exception e) {}
        switch (step) {
            case "GATT_SEND_CMD_REMOVE_USER":
                resultCode = 1297;
                synchronized(typedMessage) {
                    // The derived access id bytes are the whole command payload, with no prefix
                    // byte, unlike the add-user command.
                    final byte [] accessId = AppState.Holder.getAccessIdBytes((String) typedMessage.payload, typedMessage.header.deviceId);
                    // The reply comes back either as a ProtocolMessage (code 1040, port 306) or as
                    // a GattEvent (code 270, commandCode 306).
                    typedMessage.header.sendCommand(SesameCommand2.CMD_REMOVE_USER.code, accessId, 0, 0);
                }
                break;
            case "HTTP_SEND_CMD_REMOVE_GUEST":
                resultCode = 1317;
                synchronized(typedMessage) {
                    final HashMap<String,String> queries = new HashMap<>();
                    final byte [] accessId = AppState.Holder.getAccessIdBytes((String) typedMessage.payload, typedMessage.header.deviceId);
                    // The server gets the same access id bytes as the device, Base64-encoded.
                    // Request code 1606 lets onStepCompleted pick out this reply.
                    queries.put("access_id", Base64.encodeToString(accessId, Base64.DEFAULT));
                    final Call<Void> call = CredentialsHolder.getAccountApi().revokeDeviceClient(typedMessage.header.getSesameData().getUUID(), queries);
                    new ApiCallback<Void>(Void.class, 1606).enqueue(call);
                }
                break;
            case "XMPP_SEND_CMD_REVOKE_GUEST_KEY":
                resultCode = 1308;
                synchronized(typedMessage) {
                    // The notice is sent only when XmppSender.state equals 4. In both cases the
                    // step ends at once as a success, so no XMPP reply is awaited and the notice
                    // cannot fail the removal.
                    final boolean isXmppLogined = (XmppSender.getInstance().state == 4);
                    if(isXmppLogined) {
                        final HashMap<String, Object> commandMessage = new HashMap<>();
                        commandMessage.put("type", CommandType.CMD_REVOKE_GUEST_KEY);
                        commandMessage.put("device_id", typedMessage.header.deviceId.toUpperCase());
                        // sets up the app state before the member preferences are read
                        AppState.Holder.getInstance();
                        final String xmppAccountMessage = "Your guest key \"" + typedMessage.header.getSesameData().getDeviceName() + "\" is revoked by \" from " + MemberPreference.getString("user_id", "") + ".";
                        XmppSender.getInstance().sendCommand(commandMessage, (String) typedMessage.payload, xmppAccountMessage);
                    }
                    typedMessage.done = true;
                    typedMessage.success = true;
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(final int stepIndex, final Procedure.ProcedureContext context, final Procedure.ProcedureEvent event) {
        final TypedMessage typedMessage = (TypedMessage) context;
        final GattEvent btEvent = (event.code == 270 ? (GattEvent) event : null);
        final ResultEvent resultEvent = (event.code == 769 ? (ResultEvent) event : null);
        final ProtocolMessage commandResultEvent = (event.code == 1040 ? (ProtocolMessage) event : null);
        // GattEvents from another device address are dropped before any step handles them.
        if(null != btEvent && !btEvent.address.contentEquals(typedMessage.header.deviceId)) {
            return;
        }
        String step = "";
        try {
            step = getProcedures()[stepIndex].name;
        } catch(final Exception e) {}
        switch (step) {
            case "GATT_SEND_CMD_REMOVE_USER":
                // Either reply shape ends the step. A ProtocolMessage failure records 1356 with
                // the flags as failMessage, while a GattEvent failure records 1296.
                if(null != commandResultEvent && commandResultEvent.code == 1040) {
                    // The reply must be for port 306 and for this device id. Anything else leaves
                    // the step running.
                    if (commandResultEvent.port == 306 && commandResultEvent.description.equals(typedMessage.header.deviceId)) {
                        Logger.debug(tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess: " + commandResultEvent.secure + ", result: " + commandResultEvent.flags);
                        synchronized (typedMessage) {
                            if (commandResultEvent.secure) {
                                typedMessage.success = true;
                            } else {
                                resultCode = 1356;
                                failMessage = commandResultEvent.flags + "";
                                typedMessage.success = false;
                            }
                            typedMessage.done = true;
                        }
                    }
                }
                if(null != btEvent && btEvent.code == 270) {
                    if (btEvent.commandCode == 306) {
                        Logger.debug(tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess: " + btEvent.success + ", result: " + btEvent.result);
                        synchronized (typedMessage) {
                            if (btEvent.success) {
                                typedMessage.success = true;
                            } else {
                                resultCode = 1296;
                                typedMessage.success = false;
                            }
                            typedMessage.done = true;
                        }
                    }
                }
                break;
            case "HTTP_SEND_CMD_REMOVE_GUEST":
                // Only the reply tagged 1606 by this handler's revoke request ends the step.
                if(null != resultEvent && resultEvent.code == 769 && resultEvent.requestCode == 1606) {
                    Logger.debug(tag, "handleHttpSendCmdRemoveGuestResult[+], commandSuccess: " + resultEvent.success);
                    synchronized (typedMessage) {
                        if (resultEvent.success) {
                            typedMessage.success = true;
                            // 同步更新 userdatastore 資料
                            UserData.resetUserDataPermission(typedMessage.header.deviceId, (String) typedMessage.payload);
                        } else {
                            // The server's error code replaces the default 1317. No error message
                            // is copied into failMessage in this flow.
                            resultCode = resultEvent.errorCode;
                            typedMessage.success = false;
                        }
                        typedMessage.done = true;
                    }
                }
                break;
        }
    }

    @Override
    public final void onSuccess(final Procedure.ProcedureContext context) {
        // Unlike the add flow, the success event carries no deviceId.
        final ConnectResultEvent connectResultEvent = new ConnectResultEvent(1300);
        connectResultEvent.success = true;
        EventBus.getInstance().post(connectResultEvent);
    }

    @Override
    public final void onFail(final int stepIndex, final Procedure.ProcedureContext context) {
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_REMOVE_GUEST_DONE, step: " + getProcedures()[stepIndex].name);
        final ConnectResultEvent connectResultEvent = new ConnectResultEvent(1300);
        connectResultEvent.success = false;
        // The step index lets a listener tell whether the device, the server or the notice step
        // failed.
        connectResultEvent.step = stepIndex;
        connectResultEvent.errorCode = resultCode;
        connectResultEvent.errorMessage = failMessage;
        EventBus.getInstance().post(connectResultEvent);
    }
}
