/*
 * Clears the device's power-reload state over GATT, then records a battery-replacement history
 * entry on the server with the current battery level. The context is a TypedMessage whose header
 * represents the connected device. Each step first checks that the device is ready, then sends its
 * command or request. onStepCompleted accepts only GATT events (270), HTTP results (769) and
 * protocol messages (1040), and uses command code or port 321 and request code 1605 to match
 * replies to steps. Both outcomes post event 1289; the failure event also carries the step index,
 * error code and result text.
 */
package co.elvotor.sesame.procedure.handler.sesame;

import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.DeviceAuditBattery;

import java.util.HashMap;
import java.util.Map;

import app.sesame.ApiCallback;
import app.sesame.GattEvent;
import app.sesame.ProtocolMessage;
import app.sesame.ConnectResultEvent;
import app.sesame.CredentialsHolder;
import app.sesame.EventBus;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;

import retrofit2.Call;

/*pseudo code

##########################################
GATT: send clear power reload command
HT: send history event - battery replace

*/
public class ClearSesamePowerReloadHandler extends ProcedureHandler {

    /**
     * Single shared instance; errorCode and resultMessage persist on it between runs.
     */
    private static ClearSesamePowerReloadHandler instance;

    /* step begin */
    private final ProcedureStep[] steps = new ProcedureStep[]{
            new ProcedureStep("GATT_SEND_CMD_CLEAR_PWR_RELOAD", 10000),
            new ProcedureStep("HTTP_SEND_ADD_BATTERY_REPLACE_EVENT", 10000),
    };

    /* result mark */
    private int errorCode;
    /**
     * Set only from a protocol-message reply's flags, and sent by onFail as the event's error
     * message.
     */
    private String resultMessage;

    /* constructor */
    private ClearSesamePowerReloadHandler()
    { }

    /* singleton */
    public static ClearSesamePowerReloadHandler getInstance() {
        // Created lazily on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new ClearSesamePowerReloadHandler();
        }
        return instance;
    }

    @Override
    public final ProcedureStep[] getProcedures() { return steps; }

    /* step */
    @Override
    public final void onStepStarted(int step, app.sesame.Procedure.ProcedureContext res) {

        // res is cast, not copied, so msg and res are the same object and locks on either share
        // one monitor.
        TypedMessage msg = (TypedMessage) res;

        /*check if exception occurred*/
        synchronized (msg) {
            // A disconnected device marks the step as failed and ends it.
            if (!msg.header.isAnyReady()) {
                res.success = false;
                res.done = true;
                // Returning here skips setting errorCode, so onFail reports whatever code was last
                // recorded.
                return;
            }
        }

        String name = "";
        try {
            name = getProcedures()[step].name;
        } catch (Exception e) {
            // an unknown step leaves the name empty and matches no case
        }

        /*execute current step*/
        switch (name) {

            // 1297
            case "GATT_SEND_CMD_CLEAR_PWR_RELOAD":
                // Recorded before sending, so a timeout or missing reply reports 1297.
                this.errorCode = 1297;
                synchronized (msg) {
                    // Only sends the command; the step ends when a reply reaches onStepCompleted.
                    msg.header.sendCommand(SesameCommand2.CMD_CLEAR_PWR_RELOAD.code, null, 0, 0);
                }
                break;

            // 1317
            case "HTTP_SEND_ADD_BATTERY_REPLACE_EVENT":
                this.errorCode = 1317;
                synchronized (msg) {
                    Map<String, Object> body = new HashMap<>();
                    DeviceAuditBattery batInfo = new DeviceAuditBattery();
                    // The header's battery level is narrowed to int for the record.
                    batInfo.value = (int) msg.header.getBatteryLevel();
                    batInfo.timestamp = HexUtils.getTimestamp();
                    batInfo.changed = true;
                    // The body is {"battery": {value, timestamp, changed: true}}.
                    body.put("battery", batInfo);

                    if (CredentialsHolder.accountApi == null)
                        CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);

                    // The history entry is addressed by the device's UUID under the "battery"
                    // category.
                    Call<Void> call =
                            CredentialsHolder.accountApi.updateHistory(msg.header.getSesameData().getUUID(), "battery", body);
                    (new ApiCallback<>(Void.class, 1605))
                            .execute(call);
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, app.sesame.Procedure.ProcedureContext res, app.sesame.Procedure.ProcedureEvent evt) {

        TypedMessage msg = (TypedMessage) res;

        /*validate context*/
        GattEvent gattEvent = null;
        ProtocolMessage cmdResult = null;
        ResultEvent httpEvent = null;
        // Events of any other code return at once and leave the step state alone.
        switch (evt.code) {
            case 270:
                gattEvent = (GattEvent) evt; break;
            case 769:
                httpEvent = (ResultEvent) evt; break;
            case 1040:
                cmdResult = (ProtocolMessage) evt; break;
            default:
                return;
        }

        /*check context bluetooth address*/
        if (gattEvent != null) {
            // GATT events from another device address are dropped; protocol messages are matched
            // by their description further down.
            if (!gattEvent.address.contentEquals(msg.header.deviceId))
                return;
        }

        String name = "";
        try {
            name = getProcedures()[step].name;
        } catch (Exception e) {
            // an unknown step leaves the name empty and matches no case
        }

        /*execute per finished step*/
        switch (name) {

            case "GATT_SEND_CMD_CLEAR_PWR_RELOAD":

                // Command code 321 marks the reply to the clear-power-reload command.
                if (gattEvent != null && evt.code == 270) {
                    if (gattEvent.commandCode == 321) {
                        Logger.i(tag, "handleGattSendCmdClearPowerReloadResult[+], commandSuccess: " +
                                gattEvent.success + ", result: " + gattEvent.result);
                        synchronized (res) {
                            if (gattEvent.success) {
                                res.success = true;
                            } else {
                                // A failed reply from the device replaces 1297 with 1296.
                                this.errorCode = 1296;
                                res.success = false;
                            }
                            res.done = true;
                        }
                    }
                }

                // The second reply form: port 321 and a description equal to this device's id.
                if (cmdResult != null && cmdResult.code == 1040) {
                    if (cmdResult.port == 321 &&
                            cmdResult.description.equals(msg.header.deviceId)) {
                        Logger.i(tag, "handleGattSendCmdClearPowerReloadResult[+], commandSuccess: " +
                                cmdResult.secure + ", result: " + cmdResult.flags);
                        synchronized (msg) {
                            // The secure flag carries the outcome; code 1356 and the flags text
                            // are stored either way but only reported on failure.
                            res.success = cmdResult.secure;
                            this.errorCode = 1356;
                            this.resultMessage = cmdResult.flags + "";
                            res.done = true;
                        }
                    }
                }
                break;

            case "HTTP_SEND_ADD_BATTERY_REPLACE_EVENT":
                // Only the response tagged 1605 in onStepStarted ends this step.
                if (httpEvent != null && httpEvent.code == 769 &&
                        httpEvent.requestCode == 1605) {
                    synchronized (res) {
                        if (httpEvent.success) {
                            res.success = true;
                        } else {
                            // Only the server's code is copied; the failure event's message still
                            // comes from resultMessage.
                            this.errorCode = httpEvent.errorCode;
                            res.success = false;
                        }
                        res.done = true;
                    }
                }
                break;
        }
    }

    @Override
    public final void onSuccess(app.sesame.Procedure.ProcedureContext c) {

        Logger.d(tag, "onSuccess[+], EVT_ASYNC_ACTION_CLEAR_POWER_RELOAD_DONE.");

        /*post event*/
        ConnectResultEvent connectResultEvent =
                new ConnectResultEvent(1289);
        connectResultEvent.success = true;
        EventBus.getInstance().post(connectResultEvent);
    }

    @Override
    public final void onFail(int step, app.sesame.Procedure.ProcedureContext c) {

        Logger.d(tag, "onFail[+], EVT_ASYNC_ACTION_CLEAR_POWER_RELOAD_DONE, step: " +
                getProcedures()[step].name);

        /*post event*/
        ConnectResultEvent connectResultEvent =
                new ConnectResultEvent(1289);
        connectResultEvent.success = false;
        // The failing step index is included so listeners can tell which stage failed.
        connectResultEvent.step = step;
        connectResultEvent.errorCode = this.errorCode;
        connectResultEvent.errorMessage = this.resultMessage;
        EventBus.getInstance().post(connectResultEvent);
    }
}
