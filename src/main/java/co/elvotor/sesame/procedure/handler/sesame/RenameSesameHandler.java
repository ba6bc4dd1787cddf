/*
 * Renames a device through a two-step procedure whose steps run in the order of the commands
 * array. The first step writes the name to the device as a 32-byte Bluetooth command. The second
 * step sends the nickname to the server's keychain update. Each step ends when the handler sets
 * done and success on the TypedMessage it was given, whose payload is the new name. statusCode and
 * errorMessage live on the shared instance, are set as steps start or fail, and are what onFail
 * reports.
 */
package co.elvotor.sesame.procedure.handler.sesame;

import android.bluetooth.BluetoothAdapter;

import co.elvotor.sesame.network.AccountInterface;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.BleManager;
import app.sesame.GattEvent;
import app.sesame.ProtocolMessage;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;

public class RenameSesameHandler extends ProcedureHandler {

    /**
     * The step names are the switch keys in both onStepStarted and onStepCompleted, so renaming or
     * reordering a step here means changing both switches.
     */
    private final Procedure.ProcedureStep[] commands = new Procedure.ProcedureStep[]{
            new Procedure.ProcedureStep("XMPP_SEND_CMD_SESAME_RENAME"),
            new Procedure.ProcedureStep("GATT_SEND_CMD_SET_NAME", 10_000),
    };

    private RenameSesameHandler() {}

    private static RenameSesameHandler instance;

    /**
     * Creates the single instance on first call, so statusCode and errorMessage carry over from
     * one rename to the next.
     */
    public static RenameSesameHandler getInstance() {
        if (null == instance) {
            instance = new RenameSesameHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return commands;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext dataObject) {
        // The context must be a TypedMessage whose payload is the new name as a String, since
        // later casts rely on it.
        final TypedMessage sesame = (TypedMessage) dataObject;
        String stepName;
        try {
            // An out-of-range step yields an empty name, so neither case matches and the step
            // starts nothing.
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
            stepName = "";
        }
        switch (stepName) {
            case "XMPP_SEND_CMD_SESAME_RENAME":
                // This stage code is what onFail reports if this step fails without replacing it.
                statusCode = 1297;
                // Only permission 0 writes the name to the device; any other permission ends the
                // step at once as a success.
                boolean needPostServer = sesame.header.getSesameData().getPermission() == 0;
                if (needPostServer) {
                    // Without a ready Bluetooth link the step fails at once and no command is
                    // sent.
                    if (sesame.header.isBtReady()) {
                        // 32-byte payload: UTF-8 name, length in the last byte
                        synchronized (sesame) {
                            // Example: "Door" is 4 UTF-8 bytes, so bytes 0..3 hold the name, 4..30
                            // stay zero and byte 31 holds 4. A name over 31 bytes is cut to the
                            // last whole character that fits in 31 bytes.
                            ByteBuffer byteBuffer = ByteBuffer.allocate(32);

                            byte[] BYTES = ((String) sesame.payload).getBytes(Charset.forName("UTF-8"));
                            int nameLength = Math.min(BYTES.length, 31);
                            // Steps back while the byte at the cut point is a UTF-8 continuation
                            // byte (10xxxxxx). For example, 30 ASCII bytes followed by a 3-byte
                            // character give 33 bytes: the cut starts at 31, byte 31 is a
                            // continuation byte, so it moves to 30, where the character's lead
                            // byte stops the loop and 30 bytes are kept.
                            while (nameLength > 0 && nameLength < BYTES.length && (BYTES[nameLength] & 0xC0) == 0x80) {
                                nameLength--;
                            }
                            byteBuffer.put(BYTES, 0, nameLength);
                            // ByteBuffer.allocate zero-fills, so skipping ahead leaves the unused
                            // name bytes at zero.
                            byteBuffer.position(31);
                            byteBuffer.put((byte) nameLength);

                            // The device's reply reaches onStepCompleted, which matches it on
                            // command code 320.
                            sesame.header.sendCommand(SesameCommand2.CMD_SET_NAME.code, byteBuffer.array(), 0, 0);
                        }
                    } else {
                        Logger.debug(tag, "handleGattSendCmdSetName[+], not connectBt, complete action.");
                        // This fails the step, and onFail reports the 1297 stage code.
                        sesame.success = false;
                        sesame.done = true;
                    }
                } else {
                    Logger.debug(tag, "handleGattSendCmdSetName[+], no need for guest/manager, complete action.");
                    sesame.success = true;
                    sesame.done = true;
                }
                break;
            case "GATT_SEND_CMD_SET_NAME":
                statusCode = 1317;
                synchronized (sesame) {
                    Map<String, Object> params = new HashMap<>();
                    // The request carries the device id, the access id and the new name nested
                    // under attributes.nickname.
                    params.put("device_id", sesame.header.getSesameData().getUUID());
                    params.put("access_id", sesame.header.getSesameData().getAccessId());
                    Map<String, Object> attrs = new HashMap<>();
                    attrs.put("nickname", sesame.payload);
                    params.put("attributes", attrs);

                    // Creates the Retrofit service the first time it is needed; onSuccess does the
                    // same.
                    if (ApiClient2.accountService == null) {
                        ApiClient2.accountService = ApiClient2.getRetrofit().create(AccountInterface.class);
                    }

                    retrofit2.Call<Void> call = ApiClient2.accountService.updateKeychain(params);
                    // The 1621 tag must match the requestCode that onStepCompleted checks to end
                    // this step.
                    new ApiCallback<>(Void.class, 1621).execute(call);
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext dataObject, Procedure.ProcedureEvent event) {
        TypedMessage sesame = (TypedMessage) dataObject;
        ResultEvent resultEvent = null;
        GattEvent btEvent = null;
        ProtocolMessage commandResultEvent = null;
        // Only these three event codes are handled, each cast to its event type; any other event
        // leaves the step running.
        switch (event.code) {
            case 769:
                resultEvent = (ResultEvent) event;
                break;
            case 1040:
                commandResultEvent = (ProtocolMessage) event;
                break;
            case 270:
                btEvent = (GattEvent) event;
                break;
            default:
                return; // not process the other events
        }
        // Bluetooth events from another device address are dropped, so only this device can end
        // the step.
        if (btEvent != null && !btEvent.address.contentEquals(sesame.header.deviceId)) {
            return;
        }
        String stepName;
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
            stepName = "";
        }
        switch (stepName) {
            case "XMPP_SEND_CMD_SESAME_RENAME":
                if (btEvent != null && event.code == 270) {
                    if (BleManager.instance == null) {
                        BleManager.instance = new BleManager();
                    }
                    BleManager bleManager = BleManager.instance;
                    // A missing adapter counts as off.
                    int adapterState = bleManager.bluetoothAdapter == null
                            ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState();
                    // An adapter that is not on fails the step with 1296; a reply with command
                    // code 320 in the same event then sets the result again.
                    if (adapterState != BluetoothAdapter.STATE_ON) {
                        statusCode = 1296;
                        sesame.success = false;
                        sesame.done = true;
                    }
                    if (btEvent.commandCode == 320) {
                        Logger.debug(tag, "handleGattSendCmdSetNameResult[+], commandSuccess: " + btEvent.success + ", result: " + btEvent.result);
                        synchronized (sesame) {
                            if (btEvent.success) {
                                sesame.success = true;
                            } else {
                                statusCode = 1296;
                                sesame.success = false;
                            }
                            sesame.done = true;
                        }
                    }
                }
                if (commandResultEvent != null && commandResultEvent.code == 1040) {
                    // A protocol reply counts only when its port is 320 and its description equals
                    // this device's id.
                    if (commandResultEvent.port == 320 && commandResultEvent.description.equals(sesame.header.deviceId)) {
                        Logger.debug(tag, "handleGattSendCmdSetNameResult[+], commandSuccess: " + commandResultEvent.secure + ", result: " + commandResultEvent.flags);
                        synchronized (sesame) {
                            if (commandResultEvent.secure) {
                                sesame.success = true;
                            } else {
                                statusCode = 1356;
                                // The raw result is kept as text so onFail can report it.
                                errorMessage = commandResultEvent.flags + "";
                                sesame.success = false;
                            }
                            sesame.done = true;
                        }
                    }
                }
                break;
            case "GATT_SEND_CMD_SET_NAME":
                // Ends the step on the result tagged 1621; on failure the server's error code
                // replaces the stage code.
                if (resultEvent != null && resultEvent.code == 769) {
                    if (resultEvent.requestCode == 1621) {
                        synchronized (sesame) {
                            if (resultEvent.success) {
                                sesame.success = true;
                            } else {
                                statusCode = resultEvent.errorCode;
                                sesame.success = false;
                            }
                            sesame.done = true;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext dataObject) {
        // Records the new name and posts a success event.
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_RENAME_SESAME_DONE.");
        TypedMessage sesame = (TypedMessage) dataObject;

        // For permission 0 the model record is also updated on the server, keyed by device type,
        // under request code 1624.
        if (sesame.header.getSesameData().getPermission() == 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("device_id", sesame.header.getSesameData().getUUID());
            Map<String, Object> nick = new HashMap<>();
            nick.put("nickname", sesame.payload);
            params.put("sesame", nick);

            if (ApiClient2.accountService == null) {
                ApiClient2.accountService = ApiClient2.getRetrofit().create(AccountInterface.class);
            }

            retrofit2.Call<Void> call = ApiClient2.accountService.updateModel(sesame.header.getSesameData().getDeviceType(), params);
            new ApiCallback<Void>(Void.class, 1624).execute(call);
        }
        // The name is saved locally for every permission level.
        sesame.header.getSesameData().setDeviceName((String) sesame.payload);
        sesame.header.getSesameData().save();

        // onFail posts the same 1284 code, so listeners tell the outcome apart by success.
        ConnectResultEvent eventMessage = new ConnectResultEvent(1284);
        eventMessage.success = true;
        EventBus.getInstance().post(eventMessage);
    }

    /**
     * Set only when a device reply reports failure, and never cleared here.
     */
    private String errorMessage;
    private int statusCode;
    @Override
    public final void onFail(final int step, Procedure.ProcedureContext dataObject) {
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_RENAME_SESAME_DONE, step: " + getProcedures()[step].name);

        // error handling
        ConnectResultEvent eventMessage = new ConnectResultEvent(1284);
        eventMessage.success = false;
        eventMessage.step = step;
        // The step index and statusCode let listeners see where the rename failed.
        eventMessage.errorCode = statusCode;
        eventMessage.errorMessage = errorMessage;
        EventBus.getInstance().post(eventMessage);
    }
}
