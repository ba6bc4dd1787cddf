/*
 * Runs a two-step procedure against one lock: first make sure the phone is bonded to it over
 * Bluetooth, then read its firmware version. onStepStarted starts each step, and onStepCompleted
 * matches incoming events to the current step and device. Both methods end a step by setting
 * msg.success and msg.done while holding the message's lock. A successful version read can also
 * push the current UTC time to the lock. onSuccess announces the result and uploads the firmware
 * version to the server, while onFail announces failure with the code kept in statusCode.
 */
package co.elvotor.sesame.procedure.handler.sesame;

import android.bluetooth.BluetoothDevice;

import co.elvotor.sesame.network.AccountInterface;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import app.sesame.ApiCallback;
import app.sesame.ApiClient2;
import app.sesame.BleManager;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GattEvent;
import app.sesame.SesameCommand;
import app.sesame.Logger;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.ProtocolMessage;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;

import retrofit2.Call;

public class LoadSesameVersionHandler extends ProcedureHandler {
    private static LoadSesameVersionHandler instance = null;

    private LoadSesameVersionHandler() {
    }

    /**
     * Creates the handler on the first call and returns that same object afterwards, so every
     * procedure shares its steps array and statusCode.
     */
    public static LoadSesameVersionHandler getInstance() {
        if (instance == null) instance = new LoadSesameVersionHandler();

        return instance;
    }

    /**
     * A step's position in this array is its stepId: 0 is the bond step and 1 is the version read.
     * Both callbacks map ids back to names through this array.
     */
    private final ProcedureStep[] steps = {
            new ProcedureStep("BT_CREATE_BOND", 10000),  //execute in onStepStarted()
            new ProcedureStep("GATT_READ_ILOCK_VERSION", 10000),
    };

    //status reported when the procedure fails.
    private int statusCode;

    @Override
    public final ProcedureStep[] getProcedures() { return steps; }

    @Override
    public final void onStepStarted(final int stepId, final ProcedureContext context) {
        // The context must be a TypedMessage, or the cast throws ClassCastException.
        TypedMessage msg = (TypedMessage) context;
        synchronized (msg) {
            // An unready header marks the message as failed and ends the step.
            if (! msg.header.isReady()) {
                msg.success = false;
                msg.done = true;
                return;
            }
        }

        // An out-of-range stepId gives an empty name, which falls to the default branch and does
        // nothing.
        String name_;
        try {
            name_ = getProcedures()[stepId].name;
        } catch (Exception e) {
            name_ = "";
        }

        switch (name_) {
            case "BT_CREATE_BOND":
                // statusCode holds the code of the step in progress, so onFail reports
                // the step that was running.
                statusCode = 1298;
                synchronized (msg) {
                    //no bt active, no ilock version step.
                    if (! msg.header.isBtActive()) {
                        Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, bt not active, complete action.");
                        msg.success = true;
                        msg.done = true;
                        return;
                    }

                    //not bonded yet, ask the bluetooth stack to create a bond.
                    if (msg.header.btContext.device.getBondState() == BluetoothDevice.BOND_NONE) {
                        boolean isCreateBond = false;
                        try {
                            // Any exception from creating the manager or calling createBond counts
                            // as a failed bond request.
                            if (BleManager.instance == null) BleManager.instance = new BleManager();
                            isCreateBond = BleManager.createBond(msg.header.btContext.device);
                        } catch (Exception e) {
                            isCreateBond = false;
                        }
                        // When the bond request is accepted, msg is left open and the outcome
                        // arrives later as a bond event with code 256.
                        if (! isCreateBond) {
                            Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, call bond function fail, complete action.");
                            msg.success = false;
                            msg.done = true;
                        }
                    }

                    //already bond for local device, complete bluetooth action.
                    else if (msg.header.btContext.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, already bond, complete action.");
                        msg.success = true;
                        msg.done = true;
                    }
                }
                break;

            case "GATT_READ_ILOCK_VERSION":
                statusCode = 1297;
                synchronized (msg) {
                    // Sends the version request with no payload; the reply comes back as event 271
                    // or 1040 in onStepCompleted.
                    msg.header.sendCommand(SesameCommand.CMD_READ_ILOCK_VERSION.code, null, 0,0);
                }
                break;

            default: {
                break;
            }
        }
    }

    @Override
    public final void onStepCompleted(final int stepId, final ProcedureContext context, final ProcedureEvent event) {

        TypedMessage msg = (TypedMessage) context;

        GattEvent versionGattRsp = null;
        GattEvent bondEvent = null;

        ProtocolMessage commandRsp =null;


        // Only codes 256, 271 and 1040 set a typed view of the event; any other code returns
        // before any state changes.
        switch (event.code) {
            case 256:
                bondEvent = (GattEvent) event;
                break;

            case 271:
                versionGattRsp = (GattEvent) event;
                break;


            case 1040:
                commandRsp = (ProtocolMessage) event;
                break;

            default:
                return;
        }

        //if is gatt event and address not equal, ignore
        if (versionGattRsp != null   &&  ! versionGattRsp.address.contentEquals(msg.header.deviceId)) return;

        String stepName;
        try {
            stepName = getProcedures()[stepId].name;
        } catch (Exception e) {
            stepName = "";
        }

        // Events are routed by the current step, so an event meant for the other step is ignored;
        // for example, a 271 response that arrives during BT_CREATE_BOND does nothing.
        switch (stepName) {
            case "BT_CREATE_BOND":
                if (bondEvent != null  &&  bondEvent.code == 256) {
                    Logger.info(tag, "handleBtCreateBondResult[+], bond state: " + bondEvent.bondState);

                    if (bondEvent.address.contentEquals(msg.header.deviceId))
                        synchronized (msg) {

                            if (bondEvent.bondState == BluetoothDevice.BOND_BONDED) {
                                msg.success = true;
                                msg.done = true;
                            }

                            else if (bondEvent.bondState == BluetoothDevice.BOND_NONE) {
                                statusCode = 1298;
                                msg.success = false;
                                msg.done = true;
                            }
                        }
                }

                break;

            case "GATT_READ_ILOCK_VERSION":
                // Only a read response with command code 0x0202 for this lock's address finishes the
                // step. Other responses are ignored, so the step waits for a matching one or its
                // timeout.
                if (versionGattRsp != null  &&  versionGattRsp.code == 271  &&  versionGattRsp.commandCode == 0x0202) {

                    Logger.debug(tag, "handleGattReadIlockversionResult[+].");

                    synchronized (msg) {

                        if (versionGattRsp.success) {

                            // Copies the tx characteristic's current value into the header. The
                            // version date read next comes from the header, and if ilockVersion is
                            // null no time is sent.
                            msg.header.setVersionData(msg.connection.txCharacteristic.getValue());

                            //sync the lock clock when it is 3s or more off from now.
                            Calendar lastUpdateTime;
                            if (msg.header.ilockVersion == null) lastUpdateTime = null;
                            else lastUpdateTime = msg.header.ilockVersion.date;

                            Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

                            // Example: a lock date of 10:00:00 against now at 10:00:04 gives 4000
                            // ms, which is at least 3000, so the time is sent. A 2000 ms gap sends
                            // nothing.
                            if (lastUpdateTime != null
                                    && Math.abs(lastUpdateTime.getTimeInMillis() - now.getTimeInMillis()) >= 3000L) { //3s
                                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

                                // Each field is packed into one byte: year minus 2000, month 1 to
                                // 12, day, hour, minute, second, and day of week with Sunday as 0.
                                // Saturday is 7 in Calendar and becomes 6.
                                int year = calendar.get(Calendar.YEAR)-2000;
                                int month = calendar.get(Calendar.MONTH)+1; //Calendar.MONTH start from 0.
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                int minute = calendar.get(Calendar.MINUTE);
                                int second = calendar.get(Calendar.SECOND);
                                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; //Calendar.SUNDAY is 1

                                Logger.trace(tag + ":" + msg.header.deviceId,
                                        "setTime:" + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + ", dayOfWeek=" + dayOfWeek);

                                ByteBuffer bb_ = ByteBuffer.allocate(7);
                                bb_.put((byte) year);
                                bb_.put((byte) month);
                                bb_.put((byte) day);
                                bb_.put((byte) hour);
                                bb_.put((byte) minute);
                                bb_.put((byte) second);
                                bb_.put((byte) dayOfWeek);
                                // The set-time command is not awaited, and the step's outcome
                                // below depends only on the version read.
                                msg.header.sendCommand(SesameCommand2.CMD_SET_TIME.code, bb_.array(), 0,0);

                            }
                        }

                        // A failed read ends the step as failed, so onFail reports 1297.
                        msg.success = versionGattRsp.success;
                        msg.done = true;
                    }
                }

                // This is a second way to finish the step: a protocol message with code 1040 on
                // port 514 (0x0202, the same value as the GATT command code above) whose
                // description equals the device id. Its secure flag becomes the result, and its
                // flags replace statusCode, so onFail reports those flags instead of 1297.
                if (commandRsp != null  &&  commandRsp.code == 1040
                        &&  commandRsp.port == 514
                        &&  commandRsp.description.equals(msg.header.deviceId)) {

                    Logger.debug(tag,"handleGattReadIlockversionResult[+].");

                    synchronized (msg) {
                        msg.success = commandRsp.secure;
                        statusCode = commandRsp.flags;
                        msg.done = true;
                    }
                }

                break;

            default: break;
        }
    }


    @Override
    public final void onSuccess(final ProcedureContext context)  {

        Logger.debug(tag, "onSuccess[+], EVT_ASYNC_ACTION_LOAD_SESAME_VERSION_DONE.");

        TypedMessage msg = (TypedMessage) context;

        // onFail posts the same event code 1287, so receivers tell the two outcomes apart by
        // success.
        ConnectResultEvent outMsg = new ConnectResultEvent(1287);
        boolean success = true;
        outMsg.deviceId = msg.header.deviceId;
        outMsg.success = success;
        EventBus.getInstance().post(outMsg);

        //update ilock version to server.
        synchronized (msg) {

            // Builds the body {"sesame": {"firmware_version": ...}} for the status update, keyed
            // by the lock's UUID.
            AbstractMap body = new HashMap<>();
            AbstractMap sesame = new HashMap<>();
            sesame.put("firmware_version", msg.header.getIlockVersion());
            body.put("sesame", sesame);

            // Creates the shared API interface from Retrofit the first time it is needed.
            if (ApiClient2.instance == null) {
                ApiClient2.instance = ApiClient2.getRetrofit().create(AccountInterface.class);
            }
            Call<Void> call = ApiClient2.instance.updateStatus(msg.header.getSesameData().getUUID(), body);

            // The call is queued to run in the background, so onSuccess returns without waiting
            // for the server's reply.
            new ApiCallback<Void>(Void.class, 1618).enqueue(call);
        }
    }

    @Override
    public final void onFail(final int stepId, final ProcedureContext context)  {

        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_LOAD_SESAME_VERSION_DONE, step: " + getProcedures()[stepId].name);

        ConnectResultEvent outMsg = new ConnectResultEvent(1287);
        boolean success = false;
        outMsg.deviceId = ((TypedMessage) context).header.deviceId;
        outMsg.success = success;
        // The value is 1298 when the bond step fails, 1297 when the version step fails, or the
        // flags of a matching protocol response.
        outMsg.errorCode = statusCode;
        EventBus.getInstance().post(outMsg);
    }
}
