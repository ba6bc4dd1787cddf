/*
 * Grants a guest access to a device in four steps. It registers the guest on the account server
 * over HTTP, makes sure the Bluetooth device is bonded, sends an add-user command over GATT with
 * the guest id and password, and then sends the guest key to the guest's XMPP account. The
 * procedure framework calls onStepStarted to start each step and onStepCompleted for each incoming
 * event. A step ends when the handler sets done and success on the shared TypedMessage, whose
 * payload must be a SesameManager.GuestInfo. Each step sets a default resultCode when it starts,
 * onFail reports that code, and onSuccess and onFail both post a ConnectResultEvent with code
 * 1298.
 */
package co.elvotor.sesame.procedure.handler.guest;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.HashMap;

import app.sesame.AppState;
import app.sesame.ApiCallback;
import app.sesame.ApiClientHolder;
import app.sesame.BleManager;
import app.sesame.GattEvent;
import app.sesame.ProtocolMessage;
import app.sesame.ConnectResultEvent;
import app.sesame.CredentialsHolder;
import app.sesame.SesameManager;
import app.sesame.EventBus;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;
import app.sesame.CommandType;
import app.sesame.XmppEvent;
import app.sesame.XmppSender;

import retrofit2.Call;

public class AddGuestHandler extends ProcedureHandler {
    /**
     * The order of this array is relied on elsewhere. onStepStarted clears skipped at index 0, and
     * onFail treats index 0 as the HTTP step that needs no rollback. Moving entries changes both
     * behaviours.
     */
    private final Procedure.ProcedureStep[] steps = new Procedure.ProcedureStep[] {
            new Procedure.ProcedureStep("HTTP_ADD_GUEST", 10000),
            new Procedure.ProcedureStep("BT_CREATE_BOND", 10000),
            new Procedure.ProcedureStep("GATT_SEND_CMD_ADD_USER", 10000),
            new Procedure.ProcedureStep("XMPP_SEND_CMD_DISPATCH_GUEST_KEY", 10000)
    };

    /**
     * Created lazily by getInstance. Every run goes through this one object, so resultCode,
     * failMessage and skipped hold the state of the latest run only.
     */
    private static AddGuestHandler instance;

    private AddGuestHandler() {}

    public static AddGuestHandler getInstance() {
        if(null == instance) {
            instance = new AddGuestHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    /**
     * The error code for the step in progress. Each case in onStepStarted sets it first, and it is
     * replaced by a server error code or a device-specific code when a reply reports failure.
     * onFail copies it into the posted event.
     */
    private int resultCode;
    /**
     * Extra failure detail for onFail: the server's error message from the HTTP step, or the
     * device's result flags as text from the GATT step.
     */
    private String failMessage;

    /**
     * Set when the server answers 1330. It then makes every later step end as cancelled without
     * running. The class is a singleton, so the flag is cleared when the first step of a run
     * starts.
     */
    private boolean skipped = false;
    @Override
    public final void onStepStarted(final int stepIndex, final Procedure.ProcedureContext context) {
        // The framework's context must be a TypedMessage carrying the device header and the
        // GuestInfo payload, otherwise this cast throws.
        final TypedMessage typedMessage = (TypedMessage) context;
        String step = "";
        // An index outside the steps array leaves step empty, so no case in the switch matches and
        // the call does nothing.
        try {
            step = getProcedures()[stepIndex].name;
        } catch (final Exception e) {}
        if(0 == stepIndex) {
            skipped = false;
        }
        if(skipped) {
            typedMessage.success = false;
            typedMessage.skipped = true;
            typedMessage.done = true;
            return;
        }
        switch (step) {
            case "HTTP_ADD_GUEST":
                resultCode = 1317;
                synchronized(typedMessage) {
                    final HashMap<String,String> queries = new HashMap<>();
                    // The guest id is sent lower-cased as the email query, while the device id in
                    // the call below is upper-cased.
                    queries.put("email", ((SesameManager.GuestInfo) typedMessage.payload).guestId.toLowerCase());
                    queries.put("nickname", typedMessage.header.getSesameData().getDeviceName());
                    queries.put("password", ((SesameManager.GuestInfo) typedMessage.payload).devicePassword);
                    queries.put("period", ((SesameManager.GuestInfo) typedMessage.payload).period);
                    final Call<Void> call = ApiClientHolder.getAccountApi().addGuest(MemberPreference.getString("authorization", "")
                            , typedMessage.header.deviceId.toUpperCase(), queries);
                    // The step is not ended here. Request code 1575 tags the reply, and
                    // onStepCompleted ends the step only on a ResultEvent with that requestCode.
                    new ApiCallback<Void>(Void.class, 1575).enqueue(call);
                }
                break;
            case "BT_CREATE_BOND":
                resultCode = 1298;
                synchronized(typedMessage) {
                    // If BLE is not available, the step counts as a success without bonding, so
                    // the procedure moves on to the GATT step.
                    if(typedMessage.header.isBleAvailable()) {
                        // A device already in BOND_BONDING matches neither branch, so nothing is
                        // set and the step waits for a bond event (code 256) in onStepCompleted.
                        // After createBond starts, the result also arrives that way. A false
                        // return or an exception ends the step at once as failed.
                        if (typedMessage.header.btContext.device.getBondState() == BluetoothDevice.BOND_NONE) {
                            // 裝置尚未bonding，進行bonding動作
                            boolean ret = false;
                            try {
                                ret = BleManager.getInstance().createBond(typedMessage.header.btContext.device);
                            } catch (Exception e) {
                            }
                            if (!ret) {
                                Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, call bond function fail, complete action.");
                                typedMessage.success = false;
                                typedMessage.done = true;
                            }
                        } else if (typedMessage.header.btContext.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            // 藍牙裝置已經bonding好了，完成這個動作
                            Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, already bond, complete action.");
                            typedMessage.success = true;
                            typedMessage.done = true;
                        }
                    } else {
                        Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, bt not active, complete action.");
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                break;
            case "GATT_SEND_CMD_ADD_USER":
                resultCode = 1297;
                synchronized(typedMessage) {
                    // The GATT payload is one 0x03 byte, then the guest id bytes, then the
                    // password bytes. For example, a 16-byte id and an 8-byte token give a 25-byte
                    // buffer.
                    final byte[] guestId = HexUtils.hexToBytes(((SesameManager.GuestInfo) typedMessage.payload).guestId);
                    final byte[] guestToken = HexUtils.toBytes(((SesameManager.GuestInfo) typedMessage.payload).devicePassword);
                    final ByteBuffer buffer = ByteBuffer.allocate(1 + guestId.length + guestToken.length);
                    buffer.put((byte)0x03);
                    buffer.put(guestId);
                    buffer.put(guestToken);
                    // The device's reply comes back either as a ProtocolMessage (code 1040, port
                    // 305) or as a GattEvent (code 270, commandCode 305), and onStepCompleted
                    // handles both.
                    typedMessage.header.sendCommand(SesameCommand2.CMD_ADD_USER.code, buffer.array(), 0, 0);
                }
                break;
            case "XMPP_SEND_CMD_DISPATCH_GUEST_KEY":
                resultCode = 1308;
                synchronized(typedMessage) {
                    final HashMap<String, Object> commandMessage = new HashMap<>();
                    commandMessage.put("type", CommandType.CMD_DISPATCH_GUEST_KEY);
                    commandMessage.put("device_id", typedMessage.header.deviceId.toUpperCase());
                    commandMessage.put("name", typedMessage.header.getSesameData().getDeviceName());
                    commandMessage.put("password", ((SesameManager.GuestInfo) typedMessage.payload).devicePassword);
                    // gateway_id is always sent as an empty string from this path.
                    commandMessage.put("gateway_id", "");
                    commandMessage.put("period", ((SesameManager.GuestInfo) typedMessage.payload).period);
                    // The XMPP command is addressed to the guest id from the payload.
                    final String xmppAccountIdFrom = ((SesameManager.GuestInfo) typedMessage.payload).guestId;
                    // sets up the app state before the member preferences are read
                    AppState.Holder.getInstance();
                    // The notice names the device and the sender's stored user_id. If that
                    // preference is missing, the name is empty.
                    final String xmppAccountMessage = "You have received a guest key \"" + typedMessage.header.getSesameData().getDeviceName() + "\" from " + MemberPreference.getString("user_id", "") + ".";
                    // The step ends only when an XmppEvent (code 526) arrives whose commandId
                    // matches CMD_DISPATCH_GUEST_KEY.
                    XmppSender.getInstance().sendCommand(commandMessage, xmppAccountIdFrom, xmppAccountMessage);
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(final int stepIndex, final Procedure.ProcedureContext context, final Procedure.ProcedureEvent event) {
        final TypedMessage typedMessage = (TypedMessage) context;
        // Each event is read as at most one of these types, chosen by its code. The other four
        // variables stay null, and every case below checks its own variable before using it.
        final GattEvent bondEvent = (event.code == 256 ? (GattEvent) event : null);
        final GattEvent btEvent = (event.code == 270 ? (GattEvent) event : null);
        final XmppEvent xmppEvent = (event.code == 526 ? (XmppEvent) event : null);
        final ResultEvent resultEvent = (event.code == 769 ? (ResultEvent) event : null);
        final ProtocolMessage commandResultEvent = (event.code == 1040 ? (ProtocolMessage) event : null);
        // GattEvents with code 270 from any other device address are dropped before any step sees
        // them. Bond events (code 256) are not filtered here, and the BT_CREATE_BOND case checks
        // their address itself.
        if(null != btEvent && !btEvent.address.contentEquals(typedMessage.header.deviceId)) {
            return;
        }
        String step = "";
        try {
            step = getProcedures()[stepIndex].name;
        } catch (final Exception e) {}
        switch (step) {
            case "HTTP_ADD_GUEST":
                // Matching on requestCode 1575 makes the step ignore replies to other requests,
                // such as the 1606 revoke that onFail may send.
                if(null != resultEvent && resultEvent.code == 769 && resultEvent.requestCode == 1575) {
                    if (resultEvent.success) {
                        typedMessage.success = true;
                    } else {
                        if(resultEvent.errorCode == 1330) {
                            // counted as success; the remaining steps are skipped
                            typedMessage.success = true;
                            skipped = true;
                        } else {
                            // Any other server error keeps the server's code and message for
                            // onFail. Because this is step 0, onFail sends no revoke.
                            resultCode = resultEvent.errorCode;
                            failMessage = resultEvent.errorMessage;
                            typedMessage.success = false;
                        }
                    }
                    typedMessage.done = true;
                }
                break;
            case "BT_CREATE_BOND":
                // Only BOND_BONDED and BOND_NONE end the step. An intermediate BOND_BONDING event
                // is logged and the step keeps waiting.
                if(null != bondEvent && bondEvent.code == 256) {
                    Logger.info(tag, "handleBtCreateBondResult[+], bond state: " + bondEvent.bondState);
                    if (bondEvent.address.contentEquals(typedMessage.header.deviceId)) {
                        synchronized (typedMessage) {
                            if (bondEvent.bondState == BluetoothDevice.BOND_BONDED) {
                                // 系統配對成功，進行下一個動作
                                typedMessage.success = true;
                                typedMessage.done = true;
                            } else if(bondEvent.bondState == BluetoothDevice.BOND_NONE) {
                                // 系統註銷，結束動作
                                resultCode = 1298;
                                typedMessage.success = false;
                                typedMessage.done = true;
                            }
                        }
                    }
                }
                break;
            case "GATT_SEND_CMD_ADD_USER":
                // Either reply shape ends the step. A ProtocolMessage failure records code 1356
                // with the flags as failMessage, while a GattEvent failure records 1296 and no
                // message.
                if(null != commandResultEvent && commandResultEvent.code == 1040) {
                    // The ProtocolMessage must be for port 305 and its description must equal this
                    // device id. Replies for other commands or devices leave the step running.
                    if (commandResultEvent.port == 305 && commandResultEvent.description.equals(typedMessage.header.deviceId)) {
                        Logger.debug(tag, "handleGattSendCmdAddUserResult[+], commandSuccess: " + commandResultEvent.secure + ", result: " + commandResultEvent.flags);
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
                    // This event has already passed the address check at the top of the method, so
                    // only the command code is compared here.
                    if (btEvent.commandCode == 305) {
                        Logger.debug(tag, "handleGattSendCmdAddUserResult[+], commandSuccess: " + btEvent.success + ", result: " + btEvent.result);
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
            case "XMPP_SEND_CMD_DISPATCH_GUEST_KEY":
                if(null != xmppEvent && xmppEvent.code == 526) {
                    // XMPP results for other command ids are ignored, so only the dispatch sent by
                    // this step can end it.
                    if (xmppEvent.commandId == CommandType.CMD_DISPATCH_GUEST_KEY.commandId) {
                        Logger.debug(tag, "handleXmppSendCmdDispatchGuestKeyResult[+], commandSuccess: " + xmppEvent.success);
                        synchronized (typedMessage) {
                            if (xmppEvent.success) {
                                typedMessage.success = true;
                            } else {
                                // A failed dispatch reports 1307. It runs after the device has
                                // accepted the guest, so onFail also revokes the server access.
                                resultCode = 1307;
                                typedMessage.success = false;
                            }
                            typedMessage.done = true;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onSuccess(final Procedure.ProcedureContext context) {
        final TypedMessage typedMessage = (TypedMessage) context;
        Logger.debug(tag, "onSuccess[+], EVT_ASYNC_ACTION_ADD_GUEST_DONE.");
        // Records the completed action in the device's log against the guest id.
        typedMessage.header.saveDeviceActionLog(9, ((SesameManager.GuestInfo) typedMessage.payload).guestId, 0);
        // Success and failure share event code 1298 and differ only by the success flag. Only the
        // success event carries deviceId.
        final ConnectResultEvent connectResultEvent = new ConnectResultEvent(1298);
        connectResultEvent.deviceId = typedMessage.header.deviceId;
        connectResultEvent.success = true;
        EventBus.getInstance().post(connectResultEvent);
    }

    @Override
    public final void onFail(final int stepIndex, final Procedure.ProcedureContext context) {
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_ADD_GUEST_DONE, step: " + getProcedures()[stepIndex].name);
        final TypedMessage typedMessage = (TypedMessage) context;
        // A failure after the HTTP step rolls back the server side, by revoking the access built
        // from the device and guest ids. An HTTP failure or a skipped run revokes nothing.
        if(0 != stepIndex && !skipped) {
            synchronized(typedMessage) {
                final HashMap<String,String> queries = new HashMap<>();
                // The access id comes from the guest id and device id, the same way
                // RemoveGuestHandler builds it for its own revoke call.
                final byte [] accessId = AppState.Holder.getAccessIdBytes(((SesameManager.GuestInfo) typedMessage.payload).guestId, typedMessage.header.deviceId);
                queries.put("access_id", Base64.encodeToString(accessId, Base64.DEFAULT));
                final Call<Void> call = CredentialsHolder.getAccountApi().revokeDeviceClient(typedMessage.header.getSesameData().getUUID(), queries);
                // The revoke reply is tagged 1606 but nothing here waits for it. The failure event
                // below is posted straight away.
                new ApiCallback<Void>(Void.class, 1606).enqueue(call);
            }
        }
        final ConnectResultEvent connectResultEvent = new ConnectResultEvent(1298);
        connectResultEvent.success = false;
        connectResultEvent.step = stepIndex;
        // The code reported is whatever the failing step last stored in resultCode, either its
        // default or a more specific code from a reply.
        connectResultEvent.errorCode = resultCode;
        connectResultEvent.errorMessage = failMessage;
        EventBus.getInstance().post(connectResultEvent);
    }
}
