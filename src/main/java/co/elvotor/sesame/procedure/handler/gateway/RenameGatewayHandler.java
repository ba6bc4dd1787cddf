/*
 * Renames a gateway in two steps: an HTTP rename by hardware id using payload.label, then a GATT
 * write of the same label as a fixed 33-byte nickname. onStepStarted sends each request, and
 * onStepCompleted ends the current step by setting success and done on the payload once the
 * matching reply arrives. A successful server reply also writes the new name into the local
 * gateway record and saves it. onSuccess and onFail post a ConnectResultEvent with code 1296 that
 * reports the outcome.
 */
package co.elvotor.sesame.procedure.handler.gateway;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.sesame.GatewayCommand;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GatewayManager;
import app.sesame.GattEvent;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.RequestPayload;
import app.sesame.ResultEvent;

public class RenameGatewayHandler extends ProcedureHandler {

    private static RenameGatewayHandler instance = null;

    /**
     * The GATT step is built without a timeout argument, unlike the HTTP step's 10000.
     */
    private final Procedure.ProcedureStep[] subActions = new Procedure.ProcedureStep[]{
            new Procedure.ProcedureStep("HTTP_REQUEST_RENAME_GATEWAY_WITH_ID", 10000),
            new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_SET_NICK_NAME"),
    };
    /**
     * Preset per step, to 1317 for HTTP and 1297 for GATT, and replaced by the server's code when
     * the rename request fails.
     */
    private int errorCode;
    private String errorMessage;

    private RenameGatewayHandler() {
    }

    public static RenameGatewayHandler getInstance() {
        if (null == instance) {
            instance = new RenameGatewayHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return subActions;
    }

    @Override
    public final void onStepStarted(int index, Procedure.ProcedureContext context) {
        RequestPayload payload = (RequestPayload) context;

        String stepName = "";
        try {
            stepName = getProcedures()[index].name;
        } catch (Exception e) {
        }

        // An index outside subActions gives an empty name, so the switch falls through without
        // sending anything.
        switch (stepName) {
            case "HTTP_REQUEST_RENAME_GATEWAY_WITH_ID": {
                Logger.debug(tag, "onExecute[+], SUB_ACTION_RENAME_GATEWAY_HTTP_REQUEST_RENAME_GATEWAY_WITH_ID.");

                errorCode = 1317;

                {
                    synchronized (payload) {
                        if (null == GatewayManager.instance) {
                            GatewayManager.instance = new GatewayManager();
                        }

                        // The reply comes back to onStepCompleted as a ResultEvent with request
                        // code 1540.
                        GatewayManager.renameGatewayWithId(payload.attributes.hardwareId, payload.label);
                    }
                }
            }

            break;

            case "GATT_SEND_WRITE_CMD_SET_NICK_NAME": {
                Logger.debug(tag, "onExecute[+], SUB_ACTION_RENAME_GATEWAY_GATT_SEND_WRITE_CMD_SET_NICK_NAME.");

                errorCode = 1297;

                {
                    synchronized (payload) {
                        // The nickname write needs a bound connection; without one, the step fails
                        // at once and nothing is sent.
                        if (!payload.attributes.isBound()) {
                            {
                                payload.success = false;
                                payload.done = true;

                                return;
                            }
                        }

                        // Label bytes in the platform default charset, truncated or zero-padded to
                        // 33: "Door" gives 4 bytes followed by 29 zeros, and a 40-byte label loses
                        // its last 7.
                        byte[] rawNickName = Arrays.copyOf(payload.label.getBytes(), 33);
                        Logger.debug(tag, "nickName: " + HexUtils.toHex(rawNickName));

                        // The buffer's backing array is exactly 33 bytes holding the padded label,
                        // and that array is the CMD_SET_NICK_NAME payload.
                        ByteBuffer bb = ByteBuffer.allocate(33);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        bb.put(rawNickName);

                        payload.attributes.sendGattWriteCommand(GatewayCommand.CMD_SET_NICK_NAME, bb.array());
                    }
                }
            }

            break;
        }
    }

    @Override
    public final void onStepCompleted(int index, Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        GattEvent gattEvent = null;
        ResultEvent resultEvent = null;
        RequestPayload payload = (RequestPayload) context;

        switch (event.code) {
            case 270:
                gattEvent = (GattEvent) event;
                break;

            case 769:
                resultEvent = (ResultEvent) event;
                break;

            default:
                return;
        }

        if (null != gattEvent) {
            // GATT replies from other devices are ignored and cannot end this step.
            if (!gattEvent.address.contentEquals(payload.attributes.deviceId)) return;
        }

        String stepName = "";
        try {
            stepName = getProcedures()[index].name;
        } catch (Exception e) {
        }

        switch (stepName) {
            case "HTTP_REQUEST_RENAME_GATEWAY_WITH_ID": {
                if (null != resultEvent && event.code == 769) {
                    // The local name is saved only after the server accepts the rename, so a
                    // refused name never reaches the stored record.
                    if (resultEvent.requestCode == 1540) {
                        {
                            synchronized (payload) {
                                Logger.debug(tag, "handleHttpRequestRenameGatewayResult[+], commandSuccess: " + resultEvent.success);

                                if (resultEvent.success) {
                                    payload.success = true;

                                    payload.attributes.gatewayData.setGatewayName(payload.label);
                                    payload.attributes.gatewayData.save();
                                } else {
                                    errorCode = resultEvent.errorCode;
                                    payload.success = false;
                                    errorMessage = resultEvent.errorMessage;
                                }

                                payload.done = true;
                            }
                        }
                    }
                }
            }

            break;

            case "GATT_SEND_WRITE_CMD_SET_NICK_NAME": {
                if (null != gattEvent && event.code == 270) {
                    // Command code 778 from this device ends the step as a success; the event's
                    // own success flag and result are only logged.
                    if (gattEvent.commandCode == 778) {
                        Logger.info(tag, "handleGattSendWriteCmdSetNickNameResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);

                        synchronized (payload) {
                            payload.success = true;
                            payload.done = true;
                        }
                    }
                }
            }

            break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext context) {
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_RENAME_GATEWAY_DONE.");

        RequestPayload payload = (RequestPayload) context;

        {
            // The success event carries only code 1296, the success flag and the device id; no
            // local state changes here.
            ConnectResultEvent eventMessage = new ConnectResultEvent(1296);
            eventMessage.success = true;
            eventMessage.gatewayId = payload.attributes.deviceId;

            EventBus.getDefault().post(eventMessage);
        }
    }

    @Override
    public final void onFail(int index, Procedure.ProcedureContext context) {
        Logger.debug(tag, "onFail[+], EVT_ASYNC_ACTION_RENAME_GATEWAY_DONE, step: " + getProcedures()[index].name);

        {
            // Reports the failing step index with the current errorCode and errorMessage; the
            // message is filled only by a failed HTTP reply.
            ConnectResultEvent eventMessage = new ConnectResultEvent(1296);
            eventMessage.success = false;
            eventMessage.step = index;
            eventMessage.errorCode = errorCode;
            eventMessage.errorMessage = errorMessage;

            EventBus.getDefault().post(eventMessage);
        }
    }
}
