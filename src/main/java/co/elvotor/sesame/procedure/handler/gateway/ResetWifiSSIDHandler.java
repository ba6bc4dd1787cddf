/*
 * Resets a gateway's Wi‑Fi settings over GATT in four ordered steps: blank the SSID with 32 zero
 * bytes, write the bytes of ctx.keyBytes with CMD_SET_WIFI_PW, write ctx.ivBytes with
 * CMD_SET_SSID, then reboot. onStepStarted sends the current step's command, or marks the context
 * done and failed if no connection isAnyReady. onStepCompleted waits for a code‑270 event from the
 * same device whose commandCode fits that step, then sets ctx.success and ctx.done under the
 * context's lock. onSuccess and onFail both report the outcome by posting a ConnectResultEvent
 * with code 1295 on the shared EventBus.
 */
package co.elvotor.sesame.procedure.handler.gateway;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.sesame.GattEvent;
import app.sesame.ConnectResultEvent;
import app.sesame.EventBus;
import app.sesame.RequestPayload;
import app.sesame.GatewayCommand;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;

public class ResetWifiSSIDHandler extends ProcedureHandler {
    private static ResetWifiSSIDHandler instance;

    /**
     * Creates the single instance on the first call, so every caller shares one handler and the
     * pendingCode it holds.
     */
    public static ResetWifiSSIDHandler getInstance() {
        if (instance == null) {
            instance = new ResetWifiSSIDHandler();
        }
        return instance;
    }

    private ResetWifiSSIDHandler() {
    }

    /**
     * Order matters: the step index passed to the callbacks selects an entry here, and its name
     * picks the branch in both switches; each step is given 10000 as its limit.
     */
    private final ProcedureStep[] steps = {
            new ProcedureStep("GATT_SEND_WRITE_CMD_SET_SSID_ZERO", 10000),
            new ProcedureStep("GATT_SEND_WRITE_CMD_SET_PASSWORD", 10000),
            new ProcedureStep("GATT_SEND_WRITE_CMD_SET_SSID", 10000),
            new ProcedureStep("GATT_SEND_WRITE_CMD_REBOOT", 10000)
    };

    @Override
    public final ProcedureStep[] getProcedures() {
        return steps;
    }

    /**
     * Set to 1297 when any step starts and reported as errorCode by onFail, so it stays 0 only if
     * onFail runs before any step has started.
     */
    private int pendingCode;
    private int attempts = 0;
    private boolean active = false;

    @Override
    public final void onStepStarted(int step, ProcedureContext context) {
        var ctx = (RequestPayload) context;
        var stepInfo = "";
        // An out-of-range step leaves stepInfo empty, so no case matches and nothing is sent.
        try {
            stepInfo = getProcedures()[step].name;
        } catch (Exception ignored) {
        }
        switch (stepInfo) {
            case "GATT_SEND_WRITE_CMD_SET_SSID_ZERO" -> {
                Logger.d(tag, "onExecute[+], SUB_ACTION_RESET_GATEWAY_WIFI_SSID_GATT_SEND_WRITE_CMD_SET_SSID_ZERO.");
                pendingCode = 1297;
                synchronized (ctx) {
                    // Without a ready connection the step fails at once, rather than waiting for
                    // an event that cannot arrive.
                    if (ctx.attributes.isAnyReady()) {
                        var byteArray = new byte[32];
                        Arrays.fill(byteArray, (byte) 0);
                        // The payload is a 0 byte, a length byte and the data, so this one is 34
                        // bytes: 0, 32, then 32 zeros.
                        var setSSID = ByteBuffer.allocate(byteArray.length + 2).order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0)
                                .put((byte) 32)
                                .put(byteArray).array();
                        ctx.attributes.sendGattWriteCommand(GatewayCommand.CMD_SET_SSID, setSSID);
                    } else {
                        ctx.success = false;
                        ctx.done = true;
                    }
                }
            }
            case "GATT_SEND_WRITE_CMD_SET_PASSWORD" -> {
                Logger.d(tag, "onExecute[+], SUB_ACTION_RESET_GATEWAY_WIFI_SSID_GATT_SEND_WRITE_CMD_SET_PASSWORD.");
                pendingCode = 1297;
                synchronized (ctx) {
                    if (ctx.attributes.isAnyReady()) {
                        Logger.d(tag, "pw 1: " + ctx.keyBytes.length + " bytes");
                        // Pads, or truncates, to 64 bytes, while the length byte keeps the
                        // unpadded size: 10 key bytes give a 66‑byte buffer of 0, 10, the 10 bytes
                        // and 54 zeros.
                        var pw64 = Arrays.copyOf(ctx.keyBytes, 64);
                        Logger.d(tag, "pw 2: " + pw64.length + " bytes");
                        var setPw = ByteBuffer.allocate(pw64.length + 2).order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0)
                                .put((byte) ctx.keyBytes.length)
                                .put(pw64).array();
                        ctx.attributes.sendGattWriteCommand(GatewayCommand.CMD_SET_WIFI_PW, setPw);
                    } else {
                        ctx.success = false;
                        ctx.done = true;
                    }
                }
            }
            case "GATT_SEND_WRITE_CMD_SET_SSID" -> {
                Logger.d(tag, "onExecute[+], SUB_ACTION_RESET_GATEWAY_WIFI_SSID_GATT_SEND_WRITE_CMD_SET_SSID.");
                pendingCode = 1297;
                synchronized (ctx) {
                    if (ctx.attributes.isAnyReady()) {
                        Logger.d(tag, "ssid 1: " + HexUtils.toHexString(ctx.ivBytes));
                        // Same layout as the password: 5 bytes give 34 bytes of 0, 5, the 5 bytes
                        // and 27 zeros.
                        var ssid32 = Arrays.copyOf(ctx.ivBytes, 32);
                        Logger.d(tag, "ssid 2: " + HexUtils.toHexString(ssid32));
                        var setSSID = ByteBuffer.allocate(ssid32.length + 2).order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0)
                                .put((byte) ctx.ivBytes.length)
                                .put(ssid32).array();
                        ctx.attributes.sendGattWriteCommand(GatewayCommand.CMD_SET_SSID, setSSID);
                    } else {
                        ctx.success = false;
                        ctx.done = true;
                    }
                }
            }
            case "GATT_SEND_WRITE_CMD_REBOOT" -> {
                Logger.d(tag, "onExecute[+], SUB_ACTION_RESET_GATEWAY_WIFI_SSID_GATT_SEND_WRITE_CMD_REBOOT.");
                pendingCode = 1297;
                synchronized (ctx) {
                    if (ctx.attributes.isAnyReady()) {
                        // Reboot carries no data, so the payload is null.
                        ctx.attributes.sendGattWriteCommand(GatewayCommand.CMD_REBOOT, null);
                    } else {
                        ctx.success = false;
                        ctx.done = true;
                    }
                }
            }
        }
    }

    @Override
    public final void onStepCompleted(int step, ProcedureContext context, ProcedureEvent event) {
        var ctx = (RequestPayload) context;

        switch (event.code) {
            case 260:
            case 270:
                // Only events from this device are handled
                GattEvent ev = (GattEvent) event;
                if (ev != null && ev.address != null && !ev.address.contentEquals(ctx.attributes.deviceId)) {
                    break;
                }
                var stepInfo = "";
                try {
                    stepInfo = getProcedures()[step].name;
                } catch (Exception ignored) {
                }
                // Only code‑270 events change state; a code‑260 event from this device reaches
                // this switch but matches no inner branch, so the step keeps waiting.
                switch (stepInfo) {
                    case "GATT_SEND_WRITE_CMD_SET_SSID_ZERO":
                        if (ev != null && ev.code == 270) {
                            // The SSID-zero and SSID steps both accept commandCode 770, since both
                            // send CMD_SET_SSID; a result with any other commandCode is ignored.
                            if (ev.commandCode == 770) {
                                Logger.i(tag, "handleGattSendWriteCmdSetGatewaySSIDZeroResult[+], commandSuccess: "
                                        + ev.success
                                        + ", result: "
                                        + ev.result);
                                synchronized (ctx) {
                                    // The blanking step is marked succeeded whatever ev.success
                                    // reports, so the sequence moves on to the password write.
                                    ctx.success = true;
                                    ctx.done = true;
                                }
                            }
                        }
                        break;
                    case "GATT_SEND_WRITE_CMD_SET_PASSWORD":
                        if (ev != null && ev.code == 270) {
                            if (ev.commandCode == 772) {
                                Logger.i(tag, "handleGattSendWriteCmdSetGatewayPasswordResult[+], commandSuccess: "
                                        + ev.success
                                        + ", result: "
                                        + ev.result);
                                synchronized (ctx) {
                                    // Here the device's own result decides, so a rejected password
                                    // write ends the sequence as failed.
                                    ctx.success = ev.success;
                                    ctx.done = true;
                                }
                            }
                        }
                        break;
                    case "GATT_SEND_WRITE_CMD_SET_SSID":
                        if (ev != null && ev.code == 270) {
                            if (ev.commandCode == 770) {
                                Logger.i(tag, "handleGattSendWriteCmdSetGatewaySSIDResult[+], commandSuccess: "
                                        + ev.success
                                        + ", result: "
                                        + ev.result);
                                synchronized (ctx) {
                                    ctx.success = ev.success;
                                    ctx.done = true;
                                }
                            }
                        }
                        break;
                    case "GATT_SEND_WRITE_CMD_REBOOT":
                        if (ev != null && ev.code == 270) {
                            if (ev.commandCode == 776) {
                                Logger.i(tag, "handleGattSendWriteCmdRebootResult[+], commandSuccess: "
                                        + ev.success
                                        + ", result: "
                                        + ev.result);
                                synchronized (ctx) {
                                    // Like the blanking step, the reboot step counts as succeeded
                                    // once its 776 result arrives, whatever ev.success says.
                                    ctx.success = true;
                                    ctx.done = true;
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public final void onSuccess(ProcedureContext context) {
        Logger.i(tag, "onSuccess[+], EVT_ASYNC_ACTION_RESET_GATEWAY_WIFI_SSID_WITH_PASSWORD_DONE.");
        ((RequestPayload) context).attributes.resetConnectionState();
        var ev1 = new ConnectResultEvent(1295);
        ev1.success = true;
        EventBus.getInstance().post(ev1);
    }

    @Override
    public final void onFail(int step, ProcedureContext context) {
        // Unlike the step callbacks, this lookup does not catch an out-of-range step.
        Logger.d(tag, "onFail[+], EVT_ASYNC_ACTION_RESET_GATEWAY_WIFI_SSID_WITH_PASSWORD_DONE, step: "
                + getProcedures()[step].name);
        var ev1 = new ConnectResultEvent(1295);
        ev1.success = false;
        ev1.step = step;
        // Once any step has started in this instance the error code is 1297, so listeners tell
        // which step failed from ev1.step.
        ev1.errorCode = pendingCode;
        EventBus.getInstance().post(ev1);
    }
}
