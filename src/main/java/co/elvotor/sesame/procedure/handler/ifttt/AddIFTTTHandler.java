/*
 * Enables API access for a device in three steps. It makes sure the Bluetooth bond exists, sends
 * an add-user command over GATT that registers a fixed email with a key type and the device UUID,
 * and then calls the HTTP enableV1Api endpoint with an API password. onStepStarted starts each
 * step's action. onStepCompleted matches events by code, device address, command code or request
 * code, and ends the step by setting success and done on the shared TypedMessage. onSuccess marks
 * the device data as API-enabled, saves it and posts a successful ConnectResultEvent. onFail posts
 * a failed one that carries the step index, resultCode and errorMessage.
 */
package co.elvotor.sesame.procedure.handler.ifttt;

import android.bluetooth.BluetoothDevice;

import co.elvotor.sesame.network.AccountInterface;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.HashMap;

import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.BleManager;
import app.sesame.ProtocolMessage;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GattEvent;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;

import retrofit2.Call;

public class AddIFTTTHandler extends ProcedureHandler {

    /**
     * There is one shared handler, so resultCode and errorMessage carry over from one run to the
     * next.
     */
    private static AddIFTTTHandler instance;

    private final Procedure.ProcedureStep[] steps;
    /**
     * These are shared across runs. Each step sets resultCode when it starts, and onFail
     * reports it.
     */
    private int resultCode;
    /**
     * Only the protocol-message and HTTP failure branches set this, and nothing resets it between
     * runs.
     */
    private String errorMessage;

    private AddIFTTTHandler() {
        super();
        // Bonding comes first, then the GATT command, and the HTTP call runs last. The names must
        // match the switch case labels.
        steps = new Procedure.ProcedureStep[]{
                new Procedure.ProcedureStep("BT_CREATE_BOND", 10_000),
                new Procedure.ProcedureStep("GATT_SEND_CMD_ADD_USER", 10_000),
                new Procedure.ProcedureStep("HTTP_SEND_CMD_ENABLE_API", 10_000),
        };
    }

    /**
     * Creates the handler on the first call, and every later call returns the same object.
     */
    public static AddIFTTTHandler getInstance() {
        if (instance == null) {
            instance = new AddIFTTTHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext context) {
        // The context must be a TypedMessage. Both later steps read its payload as a String.
        TypedMessage message = (TypedMessage) context;
        String stepName = "";
        try {
            // If step is out of range, stepName stays empty and no case runs.
            stepName = getProcedures()[step].name;
        } catch (Exception ignored) {
        }

        switch (stepName) {
            case "BT_CREATE_BOND":
                // This code is preset so that a bonding failure or a timeout in this step reports
                // it.
                resultCode = 1298;
                synchronized (message) {
                    // When BLE is not available, the step succeeds at once and the procedure moves
                    // on to the GATT step.
                    if (message.header.isBleAvailable()) {
                        // Only BOND_NONE starts a bond request. If the request goes out, the step
                        // stays open until onStepCompleted gets a bond event.
                        if (message.header.btContext.device.getBondState() == BluetoothDevice.BOND_NONE) {
                            boolean ret;
                            try {
                                // Creates the shared BleManager if none exists yet.
                                if (BleManager.instance == null) {
                                    BleManager.instance = new BleManager();
                                }
                                BleManager btManager = BleManager.instance;
                                ret = btManager.createBond(message.header.btContext.device);
                            } catch (Exception e) {
                                // Any exception from creating the manager or requesting the bond
                                // counts as a failed request.
                                ret = false;
                            }
                            // A false result ends the step as failed at once. A true result leaves
                            // it waiting for the bond-state event.
                            if (!ret) {
                                Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, call bond function fail, complete action.");
                                message.success = false;
                                message.done = true;
                            }
                        } else if (( (TypedMessage) context).header.btContext.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, already bond, complete action.");
                            message.success = true;
                            message.done = true;
                        }
                    } else {
                        Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, bt not active, complete action.");
                        message.success = true;
                        message.done = true;
                    }
                }
                break;
            case "GATT_SEND_CMD_ADD_USER":
                // This code is preset for a failure in the GATT add-user step.
                resultCode = 1297;
                synchronized (message) {

                    // Payload layout: 1 key-type byte, then the ASCII email, then the device UUID
                    // decoded from the hex string in message.payload.
                    byte ownerKeyType = 0x02;
                    byte[] iftttEmail = HexUtils.asciiBytes("ifttt@vendor.example");
                    // The payload must be a hex string, because it is decoded to raw bytes here.
                    byte[] deviceUUID = HexUtils.hexToBytes(( (String) message.payload));

                    // The size is 1 plus the email length plus the UUID length, exactly what is
                    // put below, so the array is full. For example, a 20-byte email and a 16-byte
                    // UUID give 37 bytes.
                    ByteBuffer bb = ByteBuffer.allocate(1 + iftttEmail.length + deviceUUID.length);
                    bb.put(ownerKeyType);
                    bb.put(iftttEmail);
                    bb.put(deviceUUID);

                    message.header.sendCommand(SesameCommand2.CMD_ADD_USER.code, bb.array(), 0, 0);
                }
                break;
            case "HTTP_SEND_CMD_ENABLE_API":
                // This code is preset for the HTTP step, and a failed API result replaces it with
                // the server's error code.
                resultCode = 1317;
                synchronized (message) {
                    AbstractMap<String, String> payload = new HashMap<>();
                    // message.payload is read as the API password here. The GATT step above reads the
                    // same field as the UUID hex.
                    payload.put("api_password", (String) message.payload);
                    // Creates the Retrofit interface on first use and keeps it in ApiClient2 for
                    // later calls.
                    if (ApiClient2.accountInterface == null) {
                        ApiClient2.accountInterface = ApiClient2.getRetrofit().create(AccountInterface.class);
                    }
                    // The device is identified by the UUID from its stored data. The reply arrives
                    // later as an event that onStepCompleted handles.
                    Call<Void> call = ApiClient2.accountInterface.enableV1Api(message.header.getSesameData().getUUID(), payload);
                    // The request code 1590 tags the reply, and onStepCompleted checks it before
                    // accepting an API result.
                    ApiCallback<Void> callback = new ApiCallback<>(Void.class, 1590);
                    callback.enqueue(call);
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        TypedMessage message = (TypedMessage) context;

        ResultEvent apiResult = null;
        GattEvent btEvent = null;
        GattEvent gattEvent = null;
        ProtocolMessage protocolCommandResult = null;

        // Four event codes are accepted. Any other code returns at once and leaves the step
        // running.
        switch (event.code) {
            case 256:
                btEvent = (GattEvent) event;
                break;
            case 769:
                apiResult = (ResultEvent) event;
                break;
            case 270:
                gattEvent = (GattEvent) event;
                break;
            case 1040:
                protocolCommandResult = (ProtocolMessage) event;
                break;
            default:
                return;
        }

        // This address filter applies only to GATT result events. Bond events are checked by
        // address inside their own case.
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
            case "BT_CREATE_BOND":
                if (btEvent != null && btEvent.code == 256) {
                    Logger.info(tag, "handleBtCreateBondResult[+], bond state: " + btEvent.bondState);
                    // Bond events from other devices are ignored. States other than bonded or
                    // none, such as bonding in progress, keep the step open.
                    if (btEvent.address.contentEquals(message.header.deviceId)) {
                        synchronized (context) {
                            if (btEvent.bondState == BluetoothDevice.BOND_BONDED) {
                                message.success = true;
                                message.done = true;
                            } else if (btEvent.bondState == BluetoothDevice.BOND_NONE) {
                                resultCode = 1298;
                                message.success = false;
                                message.done = true;
                            }
                        }
                    }
                }
                break;
            case "GATT_SEND_CMD_ADD_USER":
                // Only one of gattEvent and protocolCommandResult can be non-null for an event, so
                // at most one of the two blocks below runs.
                if (gattEvent != null && gattEvent.code == 270
                        && gattEvent.commandCode == 305) {
                    Logger.debug(tag, "handleGattSendCmdAddUserResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
                    synchronized (message) {
                        if (gattEvent.success) {
                            message.success = true;
                        } else {
                            resultCode = 1296;
                            message.success = false;
                        }
                        message.done = true;
                    }
                }
                if (protocolCommandResult != null && protocolCommandResult.code
                        == 1040) {
                    // The protocol-message path matches port 305 and requires the description to
                    // equal this device's id. On failure, the flags are kept as error text.
                    if (protocolCommandResult.port == 305
                            && protocolCommandResult.description.equals(
                            message.header.deviceId)) {
                        Logger.debug(tag, "handleGattSendCmdAddUserResult[+], commandSuccess: "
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
            case "HTTP_SEND_CMD_ENABLE_API":
                // Only the reply tagged with request code 1590 completes the step.
                if (apiResult != null && apiResult.code == 769 && apiResult.requestCode == 1590) {
                    Logger.debug(tag, "handleHttpSendCmdEnableAPIResult[+], commandSuccess: " + apiResult.success);
                    synchronized (message) {
                        if (apiResult.success) {
                            message.success = true;
                        } else {
                            // The HTTP error code and message replace the preset 1317, so onFail
                            // reports the server's reason.
                            resultCode = apiResult.errorCode;
                            errorMessage = apiResult.errorMessage;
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
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_ADD_IFTTT_DONE.");
        TypedMessage message = (TypedMessage) context;

        // The API flag is saved to the device data before the success event is posted.
        message.header.getSesameData().setApiEnabled(true);
        message.header.getSesameData().save();

        // Success and failure both use code 1303, and success is the field that tells them apart.
        ConnectResultEvent connectResult = new ConnectResultEvent(1303);
        connectResult.success = true;
        EventBus.getInstance().post(connectResult);
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context) {
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_ADD_IFTTT_DONE, step: "
                + getProcedures()[step].name);
        ConnectResultEvent connectResult = new ConnectResultEvent(1303);
        connectResult.success = false;
        connectResult.step = step;
        // The error code is the value left by the failing step's preset or by its result branch.
        connectResult.errorCode = resultCode;
        connectResult.errorMessage = errorMessage;
        EventBus.getInstance().post(connectResult);
    }
}
