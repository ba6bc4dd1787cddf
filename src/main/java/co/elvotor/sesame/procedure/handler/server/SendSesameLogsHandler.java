/*
 * Uploads a device's not-yet-uploaded action logs, at most five per run. onStepStarted loads the
 * logs for the message's device id, sends each one as a software-error, hardware-error or ordinary
 * action log, and records how many replies to wait for. onStepCompleted counts down on each
 * matching result event 769 and succeeds when the count reaches zero. One of the listed error
 * codes fails the step at once. onSuccess and onFail both post ConnectResultEvent 1308 for the
 * device.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.model.DeviceActionLog;

import java.util.List;

import app.sesame.ConnectResultEvent;
import app.sesame.SesameManager;
import app.sesame.EventBus;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.TypedMessage;

public class SendSesameLogsHandler extends ProcedureHandler {
    private static SendSesameLogsHandler instance;

    private SendSesameLogsHandler(){ }

    public static SendSesameLogsHandler getInstance(){
        if (instance == null){
            instance = new SendSesameLogsHandler();
        }
        return instance;
    }

    /**
     * Set to 1317 when the step starts and not changed elsewhere in this handler.
     */
    private int failCode;
    private List<DeviceActionLog> deviceActionLogs;
    /**
     * Replies still awaited in the current round. It is reset at each step start and decremented
     * per matching result.
     */
    private int pendingLogCount;

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }
    final private Procedure.ProcedureStep steps[] = new Procedure.ProcedureStep[] {
            new Procedure.ProcedureStep("SEND_SESAME_LOGS", 10000),

    };


    @Override
    public final void onStepCompleted(int procedureStep, Procedure.ProcedureContext procedureContext, Procedure.ProcedureEvent event) {
        TypedMessage msg = (TypedMessage) procedureContext;
        switch (event.code) {
            case 769: {

                ResultEvent resultEvent = (ResultEvent) event;
                String procedureName = "";
                try {procedureName = getProcedures()[procedureStep].name; } catch (Exception e){};
                switch(procedureName) {
                    case "SEND_SESAME_LOGS":
                        // Only results whose request code is 1603, 1604, 1608 or 1609 count toward
                        // the batch; other results are ignored.
                        if (resultEvent != null && resultEvent.code == 769
                                && (resultEvent.requestCode == 1603 || resultEvent.requestCode == 1604
                                || resultEvent.requestCode == 1608 || resultEvent.requestCode == 1609)){
                            synchronized (msg) {
                                if (!resultEvent.success) {
                                    // these failures end the step; any other failure counts as sent
                                    switch (resultEvent.errorCode) {
                                        case 1319:
                                        case 1320:
                                        case 1326:
                                        case 1329:
                                        case 1331:
                                        case 1336:
                                        case 1338:
                                        case 1340:
                                        case 1348:
                                        case 1351:
                                        case 1354:
                                            msg.success = false;
                                            msg.done = true;
                                            return;
                                        default:
                                            break;
                                    }
                                }

                                // Example: 7 pending logs give a count of 5. After five counted
                                // replies it reaches 0 and the step succeeds; the other 2 logs are
                                // not sent in this round.
                                pendingLogCount--;

                                // The check is for exactly zero, so the step ends on the reply
                                // that completes the batch.
                                if (pendingLogCount == 0) {
                                    msg.success = true;
                                    msg.done = true;
                                }
                            }
                        }
                        break;
                }
                break;
            }
            default:
                // unexpected command event!
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext procedureContext) {
        TypedMessage msg = (TypedMessage) procedureContext;
        //create and post the result event
        ConnectResultEvent resultEvent = new ConnectResultEvent(1308);
        // The device id comes from the message header, not from the logs.
        resultEvent.deviceId = msg.header.deviceId;
        resultEvent.success = true;
        EventBus.getInstance().post(resultEvent);
    }

    @Override
    public final void onFail(int procedureStep, Procedure.ProcedureContext procedureContext) {
        TypedMessage msg = (TypedMessage) procedureContext;
        //create and post the result event
        ConnectResultEvent resultEvent = new ConnectResultEvent(1308);
        resultEvent.deviceId = msg.header.deviceId;
        resultEvent.success = false;
        resultEvent.step = procedureStep;
        resultEvent.errorCode = failCode;
        EventBus.getInstance().post(resultEvent);

    }

    @Override
    public final void onStepStarted(int procedureStep, Procedure.ProcedureContext procedureContext) {

        TypedMessage msg = (TypedMessage) procedureContext;
        String procedureName = "";
        try {procedureName = getProcedures()[procedureStep].name; } catch (Exception e){};
        switch(procedureName) {
            case "SEND_SESAME_LOGS":
                failCode = 1317;

                synchronized (msg) {

                    // The device id is upper-cased before the lookup.
                    deviceActionLogs = DeviceActionLog.getUnUploadedDeviceActionLog(msg.header.deviceId.toUpperCase());

                    Logger.info(tag, "handleHttpSendCmdDeviceLog[+], deviceActionLogs num:" + deviceActionLogs.size());

                    // With no logs the step ends at once. The loop below then runs zero times
                    // because the count is 0.
                    if (deviceActionLogs.size() == 0) {
                        msg.success=true;
                        msg.done = true;
                    }

                    // At most 5 logs are sent per round
                    pendingLogCount = deviceActionLogs.size();
                    if(pendingLogCount>5){
                        pendingLogCount=5;
                    }

                    // Sending a number of logs at a time
                    for (int i = 0; i < pendingLogCount; i++) {
                        DeviceActionLog deviceActionLog = deviceActionLogs.get(i);

                        // The software-error check comes first, so a log flagged as both kinds is
                        // sent only as a software error.
                        if (deviceActionLog.isShouldUploadAsSWError()) {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.sendSoftwareErrorLog(deviceActionLog);
                        } else if (deviceActionLog.isShouldUploadAsHWError()) {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.sendHardwareErrorLog(deviceActionLog);
                        } else {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            // Ordinary logs go through the manager instance, whereas error logs
                            // use static senders.
                            SesameManager.instance.sendDeviceActionLog(deviceActionLog);
                        }


                    }

                }
                break;
            default:
                break;
        }

    }
}
