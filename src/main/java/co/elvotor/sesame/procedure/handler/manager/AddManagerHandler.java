/*
 * Grants another user manager access to a device in four steps: a server request that adds the
 * user, Bluetooth bonding, a Bluetooth command that registers the user's id and password on the
 * device, and an XMPP message that hands the key to that user. onStepStarted fires the action for
 * each named step, and onStepCompleted turns the matching event into success and done on the
 * shared TypedMessage, whose payload must be a SesameManager.GuestInfo. The single shared instance
 * holds errorCode, errorMessage and alreadyAdded across calls. When step 0 fails with server error
 * 1330, alreadyAdded is set and later step starts end as skipped. onFail asks the server to revoke
 * access when a later step fails.
 */
package co.elvotor.sesame.procedure.handler.manager;

import android.util.Base64;

import co.elvotor.sesame.network.AccountInterface;

import java.nio.ByteBuffer;
import java.util.HashMap;

import app.sesame.AppState;
import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.ApiClientHolder;
import app.sesame.BleManager;
import app.sesame.CommandType;
import app.sesame.ConnectResultEvent;
import app.sesame.EventBus;
import app.sesame.GattEvent;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ProtocolMessage;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.SesameManager;
import app.sesame.TypedMessage;
import app.sesame.XmppEvent;
import app.sesame.XmppSender;

import retrofit2.Call;

public class AddManagerHandler extends ProcedureHandler {

    /**
     * Created on the first getInstance call, so the error fields and alreadyAdded are shared by
     * every run.
     */
    private static AddManagerHandler instance = null;
    /**
     * Both callbacks match on these step names, and the index passed to them selects an entry
     * here. onFail treats index 0, the server step, differently when deciding whether to revoke.
     */
    private final Procedure.ProcedureStep[] commands = new Procedure.ProcedureStep[]{
            new Procedure.ProcedureStep("HTTP_ADD_MANAGER", 10000),
            new Procedure.ProcedureStep("BT_CREATE_BOND", 10000),
            new Procedure.ProcedureStep("GATT_SEND_CMD_ADD_USER", 10000),
            new Procedure.ProcedureStep("XMPP_SEND_CMD_DISPATCH_MANAGER_KEY", 10000),
    };
    /**
     * Set to a per-step default when a step starts and replaced by more specific codes from
     * results. onFail reports whatever value it holds.
     */
    private int errorCode;
    private String errorMessage;
    /**
     * Reset only when step 0 starts, and set only when the server answers step 0 with error code
     * 1330.
     */
    private boolean alreadyAdded = false;

    private AddManagerHandler() {
    }

    public static AddManagerHandler getInstance() {
        if (instance == null) {
            instance = new AddManagerHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return this.commands;
    }

    @Override
    public final void onStepStarted(final int step, Procedure.ProcedureContext context) {
        final TypedMessage procedureMessage = (TypedMessage) context;
        String stepName;
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
            stepName = "";
        }
        // a new run starts without the flag of an earlier run
        if (step == 0) {
            alreadyAdded = false;
        }
        // the server already knows this manager: skip the remaining steps
        if (alreadyAdded) {
            procedureMessage.success = false;
            procedureMessage.skipped = true;
            procedureMessage.done = true;
            return;
        }

        // Maps the name to an index by its hash, then confirms with equals. An unknown name stays
        // at -1 and starts nothing.
        int index = -1;
        switch (stepName.hashCode()) {
            case -1602864614:
                if (stepName.equals("XMPP_SEND_CMD_DISPATCH_MANAGER_KEY")) {
                    index = 3;
                }
                break;
            case -1111781447:
                if (stepName.equals("BT_CREATE_BOND")) {
                    index = 1;
                }
                break;
            case 1657347456:
                if (stepName.equals("GATT_SEND_CMD_ADD_USER")) {
                    index = 2;
                }
                break;
            case 1787756696:
                if (stepName.equals("HTTP_ADD_MANAGER")) {
                    index = 0;
                }
                break;
            default:
                break;
        }
        switch (index) {
            case 0:
                // Default failure code for the server step, kept unless a failed result replaces
                // it with the server's own code.
                errorCode = 1317;
                synchronized (procedureMessage) {
                    HashMap hashMap = new HashMap();
                    // The guest id is sent lowercased as the email field, while the device id in
                    // the request is sent uppercased.
                    hashMap.put("email", ((SesameManager.GuestInfo) procedureMessage.payload).guestId.toLowerCase());
                    hashMap.put("nickname", procedureMessage.header.getSesameData().getDeviceName());
                    hashMap.put("password", ((SesameManager.GuestInfo) procedureMessage.payload).devicePassword);
                    if (ApiClientHolder.instance == null) {
                        ApiClientHolder.instance = (AccountInterface) ApiClientHolder.getRetrofit().create(AccountInterface.class);
                    }
                    AccountInterface accountInterface = ApiClientHolder.instance;
                    // The authorization token comes from MemberPreference, which must be
                    // initialised first. Otherwise this step throws a RuntimeException instead of
                    // failing the step.
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    Call<Void> call = accountInterface.addManager(MemberPreference.preferences.getString("authorization", ""), procedureMessage.header.deviceId.toUpperCase(), hashMap);
                    // Tag 1576 lets onStepCompleted pick out this call's result.
                    new ApiCallback<>(Void.class, 1576).enqueue(call);
                }
                return;

            case 1:

                errorCode = 1298;
                synchronized (procedureMessage) {
                    // When Bluetooth is not available, bonding is not needed and the step succeeds
                    // at once.
                    if (procedureMessage.header.isBleAvailable()) {
                        // not bonded yet: start bonding and wait for the bond state event
                        if (procedureMessage.header.btContext.device.getBondState() == 10) {
                            boolean success;
                            try {
                                if (BleManager.instance == null) {
                                    BleManager.instance = new BleManager();
                                }
                                // Any exception from createBond counts as a failed call. A true
                                // return leaves done unset, so the step waits for a bond state
                                // event in onStepCompleted.
                                success = BleManager.createBond(procedureMessage.header.btContext.device);
                            } catch (Exception e) {
                                success = false;
                            }
                            if (!success) {
                                Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, call bond function fail, complete action.");
                                procedureMessage.success = false;
                                procedureMessage.done = true;
                            }
                        } else if (procedureMessage.header.btContext.device.getBondState() == 12) {
                            // A device that is already bonded finishes the step at once. Any bond
                            // state other than the two checked here leaves done unset, and the
                            // step waits for a bond event.
                            Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, already bond, complete action.");
                            procedureMessage.success = true;
                            procedureMessage.done = true;
                        }
                    } else {
                        Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, bt not active, complete action.");
                        procedureMessage.success = true;
                        procedureMessage.done = true;
                    }
                }
                return;

            case 2:

                this.errorCode = 1297;
                TypedMessage addGuestRequest = procedureMessage;
                synchronized (addGuestRequest) {
                    byte[] decode = HexUtils.decode(((SesameManager.GuestInfo) addGuestRequest.payload).guestId);
                    byte[] decodeReversed = HexUtils.decodeReversed(((SesameManager.GuestInfo) addGuestRequest.payload).devicePassword);
                    // The buffer holds one type byte, then the decoded guest id, then the bytes
                    // from decodeReversed of the password. For example, a 16-byte id and a 4-byte
                    // password give a 21-byte command argument that starts with the value 2.
                    ByteBuffer allocate = ByteBuffer.allocate(decode.length + 1 + decodeReversed.length);
                    allocate.put((byte) 2);
                    allocate.put(decode);
                    allocate.put(decodeReversed);
                    addGuestRequest.header.sendCommand(SesameCommand2.CMD_ADD_USER.code, allocate.array(), 0, 0);
                }
                return;

            case 3:

                // Default for a send that never reports a result. A failed XMPP result replaces it
                // with 1307.
                this.errorCode = 1308;
                final TypedMessage addManagerRequest = procedureMessage;
                synchronized (addManagerRequest) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("type", CommandType.CMD_DISPATCH_MANAGER_KEY);
                    hashMap.put("device_id", addManagerRequest.header.deviceId.toUpperCase());
                    hashMap.put("name", addManagerRequest.header.getSesameData().getDeviceName());
                    hashMap.put("password", ((SesameManager.GuestInfo) addManagerRequest.payload).devicePassword);
                    hashMap.put("gateway_id", addManagerRequest.header.getSesameData().getGatewayId());
                    hashMap.put("common_name", addManagerRequest.header.getSesameData().getGatewayCommonName());
                    // The period field carries the guest's nickName value.
                    hashMap.put("period", ((SesameManager.GuestInfo) addManagerRequest.payload).nickName);
                    String guestId = ((SesameManager.GuestInfo) addManagerRequest.payload).guestId;
                    StringBuilder sb = new StringBuilder();
                    sb.append("You have received a manager key \"");
                    sb.append(addManagerRequest.header.getSesameData().getDeviceName());
                    sb.append("\" from ");
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    // The sender is named by the stored user_id, which also needs MemberPreference
                    // to be initialised. For example, device "Door" and user "u1" give the text:
                    // You have received a manager key "Door" from u1.
                    sb.append(MemberPreference.preferences.getString("user_id", ""));
                    sb.append(".");
                    String message = sb.toString();
                    XmppSender.getInstance();
                    // The command is addressed with guestId. Its outcome arrives later as an
                    // XmppEvent that carries the command id.
                    XmppSender.sendCommand(hashMap, guestId, message);
                }
                return;

            default:
                return;
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        TypedMessage procedureMessage = (TypedMessage) context;
        GattEvent btCreateBondResult = null;
        GattEvent gattCommandDone = null;
        XmppEvent xmppEvent = null;
        ProtocolMessage sesameCommandResult = null;
        ResultEvent authResult = null;
        // Five event kinds are handled, each cast to its own type. Any other code returns at once.
        switch (event.code) {
            case 256:
                btCreateBondResult = (GattEvent) event;
                break;
            case 270:
                gattCommandDone = (GattEvent) event;
                break;
            case 526:
                xmppEvent = (XmppEvent) event;
                break;
            case 769:
                authResult = (ResultEvent) event;
                break;
            case 1040:
                sesameCommandResult = (ProtocolMessage) event;
                break;
            default:
                return;
        }
        // Command results from another device are ignored here. Bond events are checked for their
        // address later, in their own branch.
        if (gattCommandDone != null && !gattCommandDone.address.contentEquals(procedureMessage.header.deviceId)) {
            return;
        }
        String stepName = "";
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
            // an unknown step keeps the empty name
        }
        int index = -1;
        switch (stepName.hashCode()) {
            case -1602864614:
                if (stepName.equals("XMPP_SEND_CMD_DISPATCH_MANAGER_KEY")) {
                    index = 3;
                }
                break;
            case -1111781447:
                if (stepName.equals("BT_CREATE_BOND")) {
                    index = 1;
                }
                break;
            case 1657347456:
                if (stepName.equals("GATT_SEND_CMD_ADD_USER")) {
                    index = 2;
                }
                break;
            case 1787756696:
                if (stepName.equals("HTTP_ADD_MANAGER")) {
                    index = 0;
                }
                break;
            default:
                break;
        }
        switch (index) {
            case 0:
                if (authResult != null && authResult.code == 769 && authResult.requestCode == 1576) {
                    if (authResult.success) {
                        procedureMessage.success = true;
                    } else if (authResult.errorCode == 1330) {
                        procedureMessage.success = true;
                        this.alreadyAdded = true;
                    } else {
                        this.errorCode = authResult.errorCode;
                        this.errorMessage = authResult.errorMessage;
                        procedureMessage.success = false;
                    }
                    procedureMessage.done = true;
                    return;
                }
                break;
            case 1:
                if (btCreateBondResult != null && btCreateBondResult.code == 256) {
                    Logger.info(this.tag, "handleBtCreateBondResult[+], bond state: " + btCreateBondResult.bondState);
                    // Bond events from other devices are consumed without settling the step.
                    if (btCreateBondResult.address.contentEquals(procedureMessage.header.deviceId)) {
                        synchronized (procedureMessage) {
                            // Only the two end states settle the step. Any other state is logged
                            // above and ignored, and the step keeps waiting.
                            if (btCreateBondResult.bondState == 12) {
                                procedureMessage.success = true;
                                procedureMessage.done = true;
                            } else if (btCreateBondResult.bondState == 10) {
                                this.errorCode = 1298;
                                procedureMessage.success = false;
                                procedureMessage.done = true;
                            }
                        }
                        return;
                    }
                    return;
                }
                break;
            case 2:
                // Either a GattEvent with command code 305 or a ProtocolMessage on port 305 from
                // this device ends the add-user step, whichever arrives.
                if (gattCommandDone != null && gattCommandDone.code == 270) {
                    if (gattCommandDone.commandCode == 305) {
                        Logger.debug(this.tag, "handleGattSendCmdAddUserResult[+], commandSuccess: " + gattCommandDone.success + ", result: " + gattCommandDone.result);
                        synchronized (procedureMessage) {
                            if (gattCommandDone.success) {
                                procedureMessage.success = true;
                            } else {
                                this.errorCode = 1296;
                                procedureMessage.success = false;
                            }
                            procedureMessage.done = true;
                        }
                    }
                }
                if (sesameCommandResult != null && sesameCommandResult.code == 1040) {
                    if (sesameCommandResult.port == 305 && sesameCommandResult.description.equals(procedureMessage.header.deviceId)) {
                        Logger.debug(this.tag, "handleGattSendCmdAddUserResult[+], commandSuccess: " + sesameCommandResult.secure + ", result: " + sesameCommandResult.flags);
                        synchronized (procedureMessage) {
                            if (sesameCommandResult.secure) {
                                procedureMessage.success = true;
                            } else {
                                this.errorCode = 1356;
                                // A failed protocol result reports 1356, with its flags as the
                                // message text.
                                this.errorMessage = "" + sesameCommandResult.flags;
                                procedureMessage.success = false;
                            }
                            procedureMessage.done = true;
                        }
                        return;
                    }
                    return;
                }
                break;
            case 3:
                if (xmppEvent != null && xmppEvent.code == 526) {
                    // Only the result for the dispatch command counts. Other XMPP events fall
                    // through and leave the step pending.
                    if (xmppEvent.commandId == CommandType.CMD_DISPATCH_MANAGER_KEY.commandId) {
                        Logger.debug(this.tag, "handleXmppSendCmdDispatchManagerKeyResult[+], commandSuccess: " + xmppEvent.success);
                        synchronized (procedureMessage) {
                            if (xmppEvent.success) {
                                procedureMessage.success = true;
                            } else {
                                this.errorCode = 1307;
                                procedureMessage.success = false;
                            }
                            procedureMessage.done = true;
                        }
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext context) {
        Logger.info(this.tag, "onSuccess[+], EVT_ASYNC_ACTION_ADD_MANAGER_DONE.");
        TypedMessage procedureMessage = (TypedMessage) context;
        // Logs the action as type 7 against the guest id before announcing success.
        procedureMessage.header.saveDeviceActionLog(7, ((SesameManager.GuestInfo) procedureMessage.payload).guestId, 0);
        // Success and failure both post code 1301, and only the success event carries the device
        // id.
        ConnectResultEvent tagConnectResultEvent = new ConnectResultEvent(1301);
        tagConnectResultEvent.deviceId = procedureMessage.header.deviceId;
        tagConnectResultEvent.success = true;
        EventBus.getInstance().post(tagConnectResultEvent);
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context) {
        // step must be a valid index into commands, because its name is read for the log.
        Logger.info(this.tag, "onFail[+], EVT_ASYNC_ACTION_ADD_MANAGER_DONE, step: " + getProcedures()[step].name);
        TypedMessage procedureMessage = (TypedMessage) context;
        // a step after the server step failed: revoke the access that the server made for this user
        if (step != 0 && !alreadyAdded) {
            synchronized (procedureMessage) {
                HashMap hashMap = new HashMap();
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                // access_id is the Base64 text, with flag 0, of bytes built from the guest id and
                // the device id. The revoke call is addressed by the device UUID.
                hashMap.put("access_id", Base64.encodeToString(AppState.Holder.getAccessIdBytes(((SesameManager.GuestInfo) procedureMessage.payload).guestId, procedureMessage.header.deviceId), 0));
                if (ApiClient2.instance == null) {
                    ApiClient2.instance = (AccountInterface) ApiClient2.getRetrofit().create(AccountInterface.class);
                }
                Call<Void> call = ApiClient2.instance.revokeDeviceClient(procedureMessage.header.getSesameData().getUUID(), hashMap);
                // The revoke result arrives tagged 1607. onStepCompleted has no branch for that
                // tag, so the failure event below is posted without waiting for it.
                new ApiCallback<>(Void.class, 1607).enqueue(call);
            }
        }
        // The failure event carries the failed step and the held error code and message to
        // listeners on the EventBus.
        ConnectResultEvent connectResultEvent = new ConnectResultEvent(1301);
        connectResultEvent.success = false;
        connectResultEvent.step = step;
        connectResultEvent.errorCode = this.errorCode;
        connectResultEvent.errorMessage = this.errorMessage;
        EventBus.getInstance().post(connectResultEvent);
    }
}
