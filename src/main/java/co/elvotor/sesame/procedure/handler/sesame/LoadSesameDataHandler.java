/*
 * Prepares a device for use in three steps: make sure a Bluetooth bond exists, send the load-data
 * command, then read the i-lock data and store it on the device header. The context is a
 * TypedMessage whose header represents the device. Each step first checks that the device is
 * ready. The bond step can finish at once, when the device is already bonded or Bluetooth is
 * inactive; otherwise it waits for a bond-state event (256). The two GATT steps wait for a GATT
 * event (270 or 271) or a protocol message (1040) whose command code or port matches the command
 * sent. Success and failure are both posted as event 1288 carrying the device id.
 */
package co.elvotor.sesame.procedure.handler.sesame;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

import app.sesame.BleManager;
import app.sesame.GattEvent;
import app.sesame.ProtocolMessage;
import app.sesame.ConnectResultEvent;
import app.sesame.EventBus;
import app.sesame.Logger;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.SesameCommand;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;

/*pseudo code

#####################################################################
BT: create bond
GATT: load data from sesame bt
GATT: read i-lock data

*/
public class LoadSesameDataHandler extends ProcedureHandler {

    /**
     * Single shared instance; errorCode persists on it between runs.
     */
    private static LoadSesameDataHandler instance;

    /* steps */
    private final ProcedureStep[] steps = new ProcedureStep[] {
        new ProcedureStep("BT_CREATE_BOND", 10000),
        new ProcedureStep("GATT_LOAD_DATA", 10000),
        new ProcedureStep("GATT_READ_ILOCK_DATA", 10000),
    };

    /* results */
    private int errorCode;

    /* constructor */
    private LoadSesameDataHandler()
    { }

    /* singleton */
    public static LoadSesameDataHandler getInstance() {
        // Created lazily on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new LoadSesameDataHandler();
        }
        return instance;
    }

    @Override
    public final ProcedureStep[] getProcedures() { return steps; }

    /* steps behavior */
    @Override
    public final void onStepStarted(int step, app.sesame.Procedure.ProcedureContext res) {

        // res is cast, not copied, so msg and res share one monitor.
        TypedMessage msg = (TypedMessage) res;
        boolean result;

        /*check if exception occurred*/
        synchronized (msg) {
            // A disconnected device fails and ends the step.
            if (!msg.header.isAnyReady()) {
                res.success = false;
                res.done = true;
                // Returning here skips setting errorCode, so onFail reports the code left from
                // earlier.
                return;
            }
        }

        String name;
        try {
            name = getProcedures()[step].name;
        } catch (Exception e) {
            // An unknown step gets the empty name, which matches no case, so nothing is started.
            name = "";
        }

        /*step specific*/
        switch (name) {

            // 1298
            case "BT_CREATE_BOND":
                // Recorded first, so a failed bond attempt or a timeout reports 1298.
                this.errorCode = 1298;
                synchronized (msg) {
                    // Bonding is attempted only when the Bluetooth side is active; otherwise the
                    // step succeeds below without bonding.
                    if (msg.header.isBtActive()) {
                        // A device already in BOND_BONDING matches neither branch, so the step
                        // stays open until a bond event arrives.
                        if (msg.header.btContext.device.getBondState() == BluetoothDevice.BOND_NONE) {
                            try {
                                // Makes sure a BleManager instance exists before the static
                                // createBond call.
                                if (BleManager.instance == null)
                                    BleManager.instance = new BleManager();
                                // An exception during the call counts the same as a false result.
                                result = BleManager.createBond(msg.header.btContext.device);
                            } catch (Exception e) {
                                result = false;
                            }
                            // A true result leaves the step open; the final bond state arrives
                            // later as event 256.
                            if (!result) {
                                Logger.d(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, " +
                                        "call bond function fail, complete action.");
                                res.success = false;
                                res.done = true;
                            }
                        } else if (msg.header.btContext.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Logger.d(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, " +
                                    "already bond, complete action.");
                            res.success = true;
                            res.done = true;
                        }
                    }
                    else {
                        Logger.d(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, " +
                                "bt not active, complete action.");
                        // An inactive Bluetooth side counts as success, so the procedure moves on
                        // to the GATT steps.
                        res.success = true;
                        res.done = true;
                    }
                }
                break;

            // 1297
            case "GATT_LOAD_DATA":
                this.errorCode = 1297;
                synchronized (msg) {
                    // The load-data command carries a one-byte payload, 0x00.
                    ByteBuffer bb = ByteBuffer.allocate(1);
                    bb.put((byte) 0x00);
                    msg.header.sendCommand(SesameCommand2.CMD_LOAD_DATA.code, bb.array(), 0, 0);
                }
                break;

            // 1297
            case "GATT_READ_ILOCK_DATA":
                this.errorCode = 1297;
                synchronized (msg) {
                    // Sends without a payload; the data comes back in a code 271 GATT event
                    // handled in onStepCompleted.
                    msg.header.sendCommand(SesameCommand.CMD_READ_ILOCK_DATA.code, null, 0, 0);
                }
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, app.sesame.Procedure.ProcedureContext res, app.sesame.Procedure.ProcedureEvent evt) {

        TypedMessage msg = (TypedMessage) res;

        /* validate context */
        GattEvent btEvent = null;
        GattEvent gattEvent = null;
        ProtocolMessage cmdResult = null;
        // Only codes 256, 270, 271 and 1040 are handled; any other event returns without touching
        // the step.
        switch (evt.code) {
            case 256:
                btEvent = (GattEvent) evt; break;
            case 270:
            case 271:
                gattEvent = (GattEvent) evt; break;
            case 1040:
                cmdResult = (ProtocolMessage) evt; break;
            default:
                return;
        }

        // check context bluetooth address
        if (gattEvent != null) {
            // Only GATT events are address-checked here; bond events are checked inside their
            // case, and protocol messages by their description.
            if (!gattEvent.address.contentEquals(msg.header.deviceId))
                return;
        }

        String name = "";
        try {
            name = getProcedures()[step].name;
        } catch (Exception e) {
            // an unknown step leaves the name empty and matches no case
        }

        /* execute per finished step */
        switch (name) {

            case "BT_CREATE_BOND":
                if (btEvent != null && btEvent.code == 256) {
                    Logger.d(tag, "handleBtCreateBondResult[+], bond state: " + btEvent.bondState);
                    if (btEvent.address.contentEquals(msg.header.deviceId)) {
                        synchronized (res) {
                            // Intermediate states such as BOND_BONDING match neither branch and
                            // leave the step waiting.
                            if (btEvent.bondState == BluetoothDevice.BOND_BONDED) {
                                res.success = true;
                                res.done = true;
                            }
                            else if (btEvent.bondState == BluetoothDevice.BOND_NONE) {
                                this.errorCode = 1298;
                                res.success = false;
                                res.done = true;
                            }
                        }
                    }
                }
                break;

            case "GATT_LOAD_DATA":
                if (gattEvent != null && gattEvent.code == 270) {
                    // Command code 392 marks the reply to the load-data command; errorCode stays
                    // 1297 if it reports failure.
                    if (gattEvent.commandCode == 392) {
                        Logger.i(tag, "handleGattSendCmdLoadDataResult[+], SUB_ACTION_LOAD_SESAME_DATA_GATT_LOAD_DATA.");
                        synchronized (res) {
                            res.success = gattEvent.success;
                            res.done = true;
                        }
                    }
                }

                if (cmdResult != null && cmdResult.code == 1040) {
                    if (cmdResult.port == 392 &&
                            cmdResult.description.equals(msg.header.deviceId)) {
                        Logger.i(tag, "handleGattSendCmdLoadDataResult[+], SUB_ACTION_LOAD_SESAME_DATA_GATT_LOAD_DATA.");
                        synchronized (res) {
                            res.success = cmdResult.secure;
                            // The reply's flags replace errorCode even on success; they are
                            // reported only if the procedure fails.
                            this.errorCode = cmdResult.flags;
                            res.done = true;
                        }
                    }
                }
                break;

            case "GATT_READ_ILOCK_DATA":
                if (gattEvent != null && gattEvent.code == 271) {
                    // Command code 516 marks the i-lock read reply.
                    if (gattEvent.commandCode == 516) {
                        Logger.i(tag, "handleGattSendCmdReadIlockDataResult[+].");
                        synchronized (res) {
                            if (gattEvent.success) {
                                // The characteristic's bytes are stored on the header only when
                                // the read succeeded.
                                msg.header.updateIlockData(gattEvent.characteristic.getValue());
                            }
                            res.success = gattEvent.success;
                            res.done = true;
                        }
                    }
                }

                if (cmdResult != null && cmdResult.code == 1040) {
                    if (cmdResult.port == 516 &&
                            cmdResult.description.equals(msg.header.deviceId)) {
                        Logger.i(tag, "handleGattSendCmdReadIlockDataResult[+].");
                        synchronized (res) {
                            // The protocol-message form reports the outcome without storing any
                            // data.
                            res.success = cmdResult.secure;
                            this.errorCode = cmdResult.flags;
                            res.done = true;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void onSuccess(app.sesame.Procedure.ProcedureContext c) {

        Logger.w(tag, "onSuccess[+], EVT_ASYNC_ACTION_LOAD_SESAME_DATA_DONE.");
        TypedMessage msg = (TypedMessage) c;

        ConnectResultEvent connectResultEvent =
                new ConnectResultEvent(1288);
        // The device id lets listeners match the result to the device that was loaded.
        connectResultEvent.deviceId = msg.header.deviceId;
        connectResultEvent.success = true;
        EventBus.getInstance().post(connectResultEvent);
    }

    @Override
    public final void onFail(int step, app.sesame.Procedure.ProcedureContext c) {

        Logger.d(tag, "onFail[+], EVT_ASYNC_ACTION_LOAD_SESAME_DATA_DONE, step: " +
                getProcedures()[step].name);
        TypedMessage msg = (TypedMessage) c;
        ConnectResultEvent event =
                new ConnectResultEvent(1288);
        event.deviceId = msg.header.deviceId;
        event.success = false;
        // Either the code set when the failing step started or the flags from a protocol-message
        // reply.
        event.errorCode = this.errorCode;
        EventBus.getInstance().post(event);
    }
}
