/*
 * Sends a device's battery level, firmware version and lock state to the server in a single-step
 * procedure. onStepStarted builds the request body and enqueues a Retrofit updateStatus call,
 * keyed by the device UUID, through an ApiCallback tagged with request code 1619. onStepCompleted
 * accepts only result event 769 carrying that request code, records success or the server error
 * code, and ends the step. onSuccess and onFail then post ConnectResultEvent 1309 with the
 * outcome.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.network.AccountInterface;

import java.util.HashMap;

import app.sesame.ApiCallback;
import app.sesame.ConnectResultEvent;
import app.sesame.CredentialsHolder;
import app.sesame.EventBus;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.TypedMessage;

import retrofit2.Call;

public class UpdateSesameStatusHandler extends ProcedureHandler {
    private static UpdateSesameStatusHandler instance;

    private UpdateSesameStatusHandler(){ }

    public static UpdateSesameStatusHandler getInstance(){
        if (instance == null){
            instance = new UpdateSesameStatusHandler();
        }
        return instance;
    }

    /**
     * Starts at 1317 for each run and is replaced by the server's error code when the request
     * fails.
     */
    private int failCode;

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }
    final private Procedure.ProcedureStep steps[] = new Procedure.ProcedureStep[] {
            new Procedure.ProcedureStep("HTTP_SEND_CMD_SESAME_STATUS", 10000),

    };


    @Override
    public final void onStepStarted(int procedureStep, Procedure.ProcedureContext procedureContext) {
        TypedMessage msg = (TypedMessage) procedureContext;
        String procedureName = "";
        try {procedureName = getProcedures()[procedureStep].name; } catch (Exception e){};
        switch(procedureName) {
            case "HTTP_SEND_CMD_SESAME_STATUS":
                failCode = 1317;

                synchronized (msg) {
                    HashMap<String, Object> paramList = new HashMap<>();
                    HashMap<String, Object> item = new HashMap<>();
                    // The battery level is cast to int before it is sent. The values are nested
                    // under the "sesame" key of the body.
                    item.put("battery", (int)msg.header.getBatteryLevel());
                    // The firmware version is included only when non-empty, so getVersion must not
                    // return null.
                    if(!msg.header.getSesameData().getVersion().isEmpty())
                        item.put("firmware_version", msg.header.getSesameData().getVersion());
                    item.put("locked", msg.header.isLocked());
                    paramList.put("sesame",item);

                    // The Retrofit API is created on first use and then kept in CredentialsHolder
                    // for later calls.
                    if (CredentialsHolder.accountApi == null) {
                        CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
                    }
                    Call<Void> call = CredentialsHolder.accountApi.updateStatus(msg.header.getSesameData().getUUID(), paramList);
                    // Request code 1619 must match the check in onStepCompleted, or the reply will
                    // not end this step.
                    ApiCallback<Void> updateSesameStatusDone = new ApiCallback<>(Void.class, 1619);
                    updateSesameStatusDone.enqueue(call);
                }
                break;
            default:
                break;
        }

    }
    @Override
    public final void onStepCompleted(int procedureStep, Procedure.ProcedureContext procedureContext, Procedure.ProcedureEvent event) {



        TypedMessage msg = (TypedMessage) procedureContext;
        switch (event.code) {
            case 769: {
                ResultEvent resultEvent = (ResultEvent) event;
                String procedureName = "";
                try {procedureName = getProcedures()[procedureStep].name; } catch (Exception e){};
                switch(procedureName) {
                    case "HTTP_SEND_CMD_SESAME_STATUS":
                        // Results for other request codes are ignored, so replies to unrelated
                        // calls leave this step running.
                        if (resultEvent != null && resultEvent.code == 769
                                && resultEvent.requestCode == 1619) {
                            Logger.debug(tag, "handleHttpSendCmdDeviceStatusResult[+], commandSuccess:" + resultEvent.success);

                            synchronized (msg) {


                                if (resultEvent.success) {
                                    msg.success = true;
                                } else {
                                    failCode = resultEvent.errorCode;

                                    msg.success = false;
                                }

                                // Set in both outcomes, so any matching reply ends the step.
                                msg.done = true;
                            }
                        }
                        break;
                }
                break;
            }
            default:
                // other events are ignored
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext procedureContext) {
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_UPDATE_SESAME_STATUS_DONE.");

        //create and post the result event
        ConnectResultEvent resultEvent = new ConnectResultEvent(1309);
        resultEvent.success = true;
        EventBus.getInstance().post(resultEvent);    }

    @Override
    public final void onFail(int procedureStep, Procedure.ProcedureContext procedureContext) {
        String procedureName = getProcedures()[procedureStep].name;
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_UPDATE_SESAME_STATUS_DONE, step: " + procedureName);

        // The failed event carries only success=false, with no step index or error code.
        ConnectResultEvent resultEvent = new ConnectResultEvent(1309);
        resultEvent.success = false;
        EventBus.getInstance().post(resultEvent);
    }
}
