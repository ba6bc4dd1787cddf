/*
 * Removes a user from a device and then disables the server-side v1 API for that device, saving
 * the change locally when both steps succeed. The two entries in commands are the step list.
 * onStepStarted fires the action for a step, and onStepCompleted waits for the matching Bluetooth,
 * protocol or HTTP result event. A step reports that it has ended by setting success and then done
 * on the shared TypedMessage while holding its lock. errorCode and errorMessage live on the single
 * shared instance: each step start sets a default code, a result handler may replace it, and
 * onFail posts whatever is held at that moment.
 */
package co.elvotor.sesame.procedure.handler.ifttt;

import co.elvotor.sesame.network.AccountInterface;

import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.ConnectResultEvent;
import app.sesame.EventBus;
import app.sesame.GattEvent;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ProtocolMessage;
import app.sesame.ResultEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;

import retrofit2.Call;

public class RemoveIFTTTHandler extends ProcedureHandler {

    /**
     * Created on the first getInstance call, so one handler object and its error fields serve
     * every run.
     */
    private static RemoveIFTTTHandler instance = null;
    /**
     * Both callbacks match on these step names, and the step index passed to them selects an entry
     * here, so reordering the entries changes which index runs which action.
     */
    private final Procedure.ProcedureStep[] commands = new Procedure.ProcedureStep[]{
            new Procedure.ProcedureStep("GATT_SEND_CMD_REMOVE_USER", 10000),
            new Procedure.ProcedureStep("HTTP_SEND_CMD_DISABLE_API", 10000),
    };
    /**
     * Reported by onFail. Each step start sets a default for that step, so a failure that no
     * result handler explains still reports a code tied to the step that was running.
     */
    private int errorCode;
    /**
     * Cleared only when the first step starts. The second step leaves it unchanged unless its HTTP
     * result fails.
     */
    private String errorMessage;

    private RemoveIFTTTHandler() {
    }

    public static RemoveIFTTTHandler getInstance() {
        if (instance == null) {
            instance = new RemoveIFTTTHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return this.commands;
    }

    @Override
    public final void onStepStarted(int step, Procedure.ProcedureContext context) {
        TypedMessage procedureMessage = (TypedMessage) context;
        String stepName = "";
        // An index outside commands throws here and leaves the name empty, which matches no case
        // below, so nothing is sent.
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
            // an unknown step keeps the empty name
        }
        int index = -1;
        // Maps the name to an index by its hash, then confirms with equals so that a different
        // string with the same hash cannot pick a step. Any other name stays at -1.
        switch (stepName.hashCode()) {
            case -151908098:
                if (stepName.equals("HTTP_SEND_CMD_DISABLE_API")) {
                    index = 1;
                }
                break;
            case 2017574543:
                if (stepName.equals("GATT_SEND_CMD_REMOVE_USER")) {
                    index = 0;
                }
                break;
            default:
                break;
        }
        switch (index) {
            case 0:
                this.errorCode = 1297;
                this.errorMessage = null;
                synchronized (procedureMessage) {
                    // The payload must be a hex String. Its decoded bytes become the
                    // CMD_REMOVE_USER argument, and onStepCompleted waits for the reply as command
                    // code or port 306.
                    procedureMessage.header.sendCommand(SesameCommand2.CMD_REMOVE_USER.code, HexUtils.decode((String) procedureMessage.payload), 0, 0);
                }
                return;
            case 1:
                this.errorCode = 1317;
                synchronized (procedureMessage) {
                    // The API interface is built once from the shared Retrofit and then reused by
                    // later calls.
                    if (ApiClient2.instance == null) {
                        ApiClient2.instance = (AccountInterface) ApiClient2.getRetrofit().create(AccountInterface.class);
                    }
                    Call<Void> call = ApiClient2.instance.disableV1Api(procedureMessage.header.getSesameData().getUUID());
                    // Request code 1591 tags the result event, so onStepCompleted can tell this
                    // call's answer apart from other HTTP results.
                    new ApiCallback<>(Void.class, 1591).enqueue(call);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onStepCompleted(int step, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        TypedMessage procedureMessage = (TypedMessage) context;
        GattEvent gattCommandDone = null;
        ProtocolMessage sesameCommandResult = null;
        ResultEvent authResult = null;
        // Only three event kinds are cast and handled. Any other event code returns at once, which
        // leaves at most one of the three locals non-null.
        switch (event.code) {
            case 270:
                gattCommandDone = (GattEvent) event;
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
        // Command results from another device are dropped so they cannot settle this run's step.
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
            case -151908098:
                if (stepName.equals("HTTP_SEND_CMD_DISABLE_API")) {
                    index = 1;
                }
                break;
            case 2017574543:
                if (stepName.equals("GATT_SEND_CMD_REMOVE_USER")) {
                    index = 0;
                }
                break;
            default:
                break;
        }
        switch (index) {
            case 0:
                // Either a GattEvent or a ProtocolMessage can end the remove step. Both must be
                // tied to this device and to 306.
                if (gattCommandDone != null && gattCommandDone.code == 270) {
                    if (gattCommandDone.commandCode == 306) {
                        Logger.debug(this.tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess: " + gattCommandDone.success + ", result: " + gattCommandDone.result);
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
                    if (sesameCommandResult.port == 306 && sesameCommandResult.description.equals(procedureMessage.header.deviceId)) {
                        Logger.debug(this.tag, "handleGattSendCmdRemoveUserResult[+], commandSuccess: " + sesameCommandResult.secure + ", result: " + sesameCommandResult.flags);
                        synchronized (procedureMessage) {
                            if (sesameCommandResult.secure) {
                                procedureMessage.success = true;
                            } else {
                                this.errorCode = 1356;
                                // The protocol result's flags are kept as text; for example, flags
                                // 3 gives errorMessage "3".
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
            case 1:
                // Only the result tagged 1591 counts. On failure, the server's own code and
                // message replace the 1317 default.
                if (authResult != null && authResult.code == 769 && authResult.requestCode == 1591) {
                    Logger.debug(this.tag, "handleHttpSendCmdDisableAPIResult[+], commandSuccess: " + authResult.success);
                    synchronized (procedureMessage) {
                        if (authResult.success) {
                            procedureMessage.success = true;
                        } else {
                            this.errorCode = authResult.errorCode;
                            this.errorMessage = authResult.errorMessage;
                            procedureMessage.success = false;
                        }
                        procedureMessage.done = true;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext context) {
        Logger.info(this.tag, "onSuccess[+], EVT_ASYNC_ACTION_REMOVE_IFTTT_DONE.");
        TypedMessage procedureMessage = (TypedMessage) context;
        // Clears the API-enabled flag and persists it, so the stored device record changes only
        // after both steps succeed.
        procedureMessage.header.getSesameData().setApiEnabled(false);
        procedureMessage.header.getSesameData().save();
        // Success and failure both post event code 1304 and are told apart by the success field.
        ConnectResultEvent connectResultEvent = new ConnectResultEvent(1304);
        connectResultEvent.success = true;
        EventBus.getInstance().post(connectResultEvent);
    }

    @Override
    public final void onFail(int step, Procedure.ProcedureContext context) {
        // step must be a valid index into commands, because its name is read for the log. The
        // posted event carries that step together with the held error code and message.
        Logger.info(this.tag, "onFail[+], EVT_ASYNC_ACTION_REMOVE_IFTTT_DONE, step: " + getProcedures()[step].name);
        ConnectResultEvent connectResultEvent = new ConnectResultEvent(1304);
        connectResultEvent.success = false;
        connectResultEvent.step = step;
        connectResultEvent.errorCode = this.errorCode;
        connectResultEvent.errorMessage = this.errorMessage;
        EventBus.getInstance().post(connectResultEvent);
    }
}
