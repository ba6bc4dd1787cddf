/*
 * Removes a gateway in three ordered steps: an HTTP unregister call by hardware id, a GATT
 * reset-all write, then a GATT reboot write, each built with a 10000 timeout. onStepStarted sends
 * each step's request, and onStepCompleted matches each incoming event to the current step. When
 * the event matches, it sets success and done on the shared payload to end that step. The reset
 * step stores in resetSent whether its write was issued, and the reboot step refuses to run
 * without it. onSuccess and onFail clear local gateway state, then post a ConnectResultEvent with
 * code 1297 carrying the outcome.
 */
package co.elvotor.sesame.procedure.handler.gateway;

import android.bluetooth.BluetoothAdapter;
import co.elvotor.sesame.model.GatewayData;

import app.sesame.BleManager;
import app.sesame.GatewayCommand;
import app.sesame.StateLabels;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GatewayManager;
import app.sesame.GattEvent;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.RequestPayload;
import app.sesame.ResultEvent;
import app.sesame.SesameManager;

public class RemoveGatewayHandler extends ProcedureHandler {

    /**
     * One handler is shared by every removal, so errorCode, errorMessage and resetSent keep their
     * values from one run into the next.
     */
    private static RemoveGatewayHandler instance = null;

    /**
     * Step order matters: onFail checks its index against the HTTP step's index to decide on local
     * cleanup, and the reboot step depends on resetSent, which the reset step sets.
     */
    private final Procedure.ProcedureStep[] subActions = new Procedure.ProcedureStep[]{
            new Procedure.ProcedureStep("HTTP_REQUEST_UNREGISTER_GATEWAY", 10000),
            new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_WRITE_RESET_ALL", 10000),
            new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_REBOOT", 10000)
    };
    /**
     * Reported by onFail; each step presets it, to 1317 for the HTTP step and 1297 for the GATT
     * steps, and a failed server reply overwrites it.
     */
    private int errorCode;
    /**
     * Set only from a failed server reply, so it is left unchanged when a GATT step fails.
     */
    private String errorMessage;

    /**
     * Index of the HTTP step in subActions; onFail runs local cleanup only for indexes above this
     * one.
     */
    private static final int SUB_ACTION_REMOVE_GATEWAY_HTTP_REQUEST_UNREGISTER_GATEWAY = 0;

    /**
     * Holds the return value of the reset-all send; the reboot step reads it and aborts when it is
     * false.
     */
    private boolean resetSent;

    private RemoveGatewayHandler() {
    }

    public static RemoveGatewayHandler getInstance() {
        if (null == instance) {
            instance = new RemoveGatewayHandler();
        }
        return instance;
    }

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return subActions;
    }

    @Override
    public final void onStepStarted(int index, Procedure.ProcedureContext context) {
        // The context must be a RequestPayload, or this cast throws ClassCastException.
        RequestPayload payload = (RequestPayload) context;

        // An index outside subActions leaves the name empty, so no case matches and the step sends
        // nothing.
        String stepName = "";
        try {
            stepName = getProcedures()[index].name;
        } catch (Exception e) {
        }

        switch (stepName) {
            case "HTTP_REQUEST_UNREGISTER_GATEWAY": {
                Logger.debug(tag, "onExecute[+], SUB_ACTION_REMOVE_GATEWAY_HTTP_REQUEST_UNREGISTER_GATEWAY.");

                errorCode = 1317;

                {
                    // Every read and write of success and done in this handler holds the payload's
                    // lock, so the start and completion paths don't interleave on it.
                    synchronized (payload) {
                        Logger.debug(tag, "handleHttpRequestUnregisterGateway[+], getGatewayId: " + payload.attributes.deviceId);

                        // The manager is created on demand, though unregisterGateway is called
                        // statically; the reply comes back to onStepCompleted as a ResultEvent
                        // with request code 1542.
                        if (null == GatewayManager.instance) {
                            GatewayManager.instance = new GatewayManager();
                        }

                        GatewayManager.unregisterGateway(payload.attributes.hardwareId);
                    }
                }
            }

            break;

            case "GATT_SEND_WRITE_CMD_WRITE_RESET_ALL": {
                Logger.debug(tag, "onExecute[+], SUB_ACTION_REMOVE_GATEWAY_GATT_SEND_WRITE_CMD_WRITE_RESET_ALL.");

                errorCode = 1297;

                {
                    synchronized (payload) {
                        Logger.debug(tag, "handleGattSendWriteCmdResetAll[+], getGatewayId: " + payload.attributes.deviceId);
                        Logger.debug(tag, "handleGattSendWriteCmdResetAll[+], bt state: " + StateLabels.stateName(payload.attributes.getBtState()));

                        if (null == GatewayManager.instance) {
                            GatewayManager.instance = new GatewayManager();
                        }

                        // The reset write goes only to a gateway the manager knows under this
                        // device id; an unknown id fails the step at once.
                        if (null != GatewayManager.instance.getGateway(payload.attributes.deviceId)) {

                            if (null == BleManager.instance) {
                                BleManager.instance = new BleManager();
                            }

                            BleManager bleManager = BleManager.instance;
                            // adapter state 12 is "on"; a missing adapter counts as "off" (10)
                            boolean isBluetoothOn = (bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState()) == BluetoothAdapter.STATE_ON;
                            // With Bluetooth off or no adapter, the step is marked failed and done
                            // without sending anything.
                            if (!isBluetoothOn) {
                                {
                                    payload.success = false;
                                    payload.done = true;

                                    return;
                                }
                            }

                            // The send result is kept so the reboot step can tell whether the
                            // reset write was issued at all.
                            resetSent = payload.attributes.sendGattWriteCommand(GatewayCommand.CMD_RESET_ALL, null);
                        } else {
                            payload.success = false;
                            payload.done = true;
                        }
                    }
                }
            }

            break;

            case "GATT_SEND_WRITE_CMD_REBOOT": {
                Logger.debug(tag, "onExecute[+], SUB_ACTION_REMOVE_GATEWAY_GATT_SEND_WRITE_CMD_REBOOT.");

                errorCode = 1297;

                {
                    synchronized (payload) {
                        // If the reset was never sent, the reboot is skipped and the step fails.
                        if (!resetSent) {
                            {
                                payload.success = false;
                                payload.done = true;

                                return;
                            }
                        }

                        if (null == BleManager.instance) {
                            BleManager.instance = new BleManager();
                        }

                        BleManager bleManager = BleManager.instance;
                        // adapter state 12 is "on"; a missing adapter counts as "off" (10)
                        boolean isBluetoothOn = (bleManager.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bleManager.bluetoothAdapter.getState()) == BluetoothAdapter.STATE_ON;
                        if (!isBluetoothOn) {
                            {
                                payload.success = false;
                                payload.done = true;

                                return;
                            }
                        }

                        // The send result is not checked here; the step ends only when
                        // onStepCompleted sees command code 776 from this device.
                        payload.attributes.sendGattWriteCommand(GatewayCommand.CMD_REBOOT, null);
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

        // Only event codes 270 and 769 are handled, and everything else is ignored; each cast
        // assumes the code arrives with the matching event class.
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
            // GATT events from other devices are dropped, so a reply from another gateway cannot
            // end this step.
            if (!gattEvent.address.contentEquals(payload.attributes.deviceId)) return;
        }

        String stepName = "";
        try {
            stepName = getProcedures()[index].name;
        } catch (Exception e) {
        }

        switch (stepName) {
            case "HTTP_REQUEST_UNREGISTER_GATEWAY": {
                if (null != resultEvent && event.code == 769) {
                    // Only the unregister reply, request code 1542, ends this step; a failed reply
                    // keeps the server's code and message for onFail.
                    if (resultEvent.requestCode == 1542) {
                        {
                            synchronized (payload) {
                                Logger.debug(tag, "handleHttpRequestUnregisterGatewayResult[+], commandSuccess: " + resultEvent.success);

                                if (resultEvent.success) {
                                    payload.success = true;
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

            case "GATT_SEND_WRITE_CMD_WRITE_RESET_ALL": {
                if (null != gattEvent && event.code == 270) {
                    // Command code 777 from this device ends the reset step as a success; the
                    // event's own success flag and result are only logged.
                    if (gattEvent.commandCode == 777) {
                        Logger.info(tag, "handleGattSendWriteCmdResetAllResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);

                        synchronized (payload) {
                            payload.success = true;
                            payload.done = true;
                        }
                    }
                }
            }

            break;

            case "GATT_SEND_WRITE_CMD_REBOOT": {
                if (null != gattEvent && event.code == 270) {
                    // Follows the same rule as the reset step, keyed on command code 776.
                    if (gattEvent.commandCode == 776) {
                        Logger.info(tag, "handleGattSendWriteCmdRebootResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);

                        {
                            synchronized (payload) {
                                payload.success = true;
                                payload.done = true;
                            }
                        }
                    }
                }
            }

            break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext context) {
        Logger.info(tag, "onSuccess[+], EVT_ASYNC_ACTION_REMOVE_GATEWAY_DONE.");

        RequestPayload payload = (RequestPayload) context;

        payload.attributes.clearBindings();

        // The stored gateway record is deleted here, whereas onFail keeps it with permission -1.
        GatewayData.removeGatewayData(payload.attributes.deviceId);

        if (null == SesameManager.instance) {
            SesameManager.instance = new SesameManager();
        }

        SesameManager.clearGatewayId(payload.attributes.deviceId);
        payload.attributes.resetConnectionState();

        if (null == GatewayManager.instance) {
            GatewayManager.instance = new GatewayManager();
        }

        GatewayManager.instance.removeGateway(payload.attributes);

        {
            // Listeners receive code 1297 with success set and the removed device id.
            ConnectResultEvent eventMessage = new ConnectResultEvent(1297);
            eventMessage.success = true;
            eventMessage.gatewayId = payload.attributes.deviceId;

            EventBus.getDefault().post(eventMessage);
        }
    }

    @Override
    public final void onFail(int index, Procedure.ProcedureContext context) {
        Logger.debug(tag, "onFail[+], EVT_ASYNC_ACTION_REMOVE_GATEWAY_DONE, step: " + getProcedures()[index].name);

        do {
            // A failure at the HTTP step leaves local state untouched. A failure at index 1 or 2
            // still drops the gateway locally, clearing its bindings, id, connection state and
            // manager entry.
            if (index > SUB_ACTION_REMOVE_GATEWAY_HTTP_REQUEST_UNREGISTER_GATEWAY) {
                RequestPayload payload = (RequestPayload) context;

                payload.attributes.clearBindings();

                // Rather than being deleted as in onSuccess, the stored record is kept and saved
                // with permission -1.
                payload.attributes.gatewayData.setPermission(-1);
                payload.attributes.gatewayData.save();

                if (null == SesameManager.instance) {
                    SesameManager.instance = new SesameManager();
                }

                SesameManager.clearGatewayId(payload.attributes.deviceId);
                payload.attributes.resetConnectionState();

                if (null == GatewayManager.instance) {
                    GatewayManager.instance = new GatewayManager();
                }

                GatewayManager.instance.removeGateway(payload.attributes);
            }
        } while (false);

        {
            // Reports the failing step index with the current errorCode and errorMessage; the
            // message is filled only by a failed HTTP reply.
            ConnectResultEvent eventMessage = new ConnectResultEvent(1297);
            eventMessage.success = false;
            eventMessage.step = index;
            eventMessage.errorCode = errorCode;
            eventMessage.errorMessage = errorMessage;

            EventBus.getDefault().post(eventMessage);
        }
    }
}
