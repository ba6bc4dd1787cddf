/*
 * Reads one characteristic from a gateway device's GATT connection and reports the outcome on the
 * shared EventBus. The constructor picks the characteristic from the request type. If the
 * connection has no device, it marks the task complete and failed at once. execute starts the
 * asynchronous read, and onUpdate matches the incoming GATT read event and records its status and
 * payload. onComplete then posts a code 271 GattEvent carrying those values.
 */
package app.sesame;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Reads a GATT characteristic and posts the outcome as a {@link GattEvent}.
 */
public final class GattReadTask extends TaskHolder.CommandTask {
    private String logTag = "[GatewayGattReadCmdCtx]";

    private GattReadRequest request;
    private GatewayDevice command;

    /** GATT connection */
    public GattHandles connection;

    private int commandType;

    /** GATT operation characteristic */
    private BluetoothGattCharacteristic characteristic;

    /** Data received with the read event */
    private CmdTasks.GattPayload response;

    private int status;

    private String deviceAddress;

    public GattReadTask(GattReadRequest request, GatewayDevice command) {
        super(4, 15000, "GATEWAY_CMD_TASK");
        this.request = request;
        this.commandType = this.request.type;
        this.commandId = this.request.commandId;
        this.command = command;
        this.connection = this.command.btContext;

        // Without a device, deviceAddress stays null and the task is already finished as a
        // failure.
        if (this.connection.device != null) {
            this.deviceAddress = this.connection.device.getAddress();
        } else {
            this.success = false;
            this.complete = true;
        }

        Logger.debug(logTag, "setUpCharacteristic[+]");
        // Only types 1024 (status) and 1026 (ack) pick a characteristic; any other type leaves it
        // null.
        switch (commandType) {
            case 1024:
                characteristic = connection.statusCharacteristic;
                break;
            case 1026:
                characteristic = connection.ackCharacteristic;
                break;
            default:
                break;
        }
    }

    private boolean executeRead() {
        Logger.debug(logTag, "doExecute[+]");
        boolean res = false;
        try {
            // Any exception is swallowed and leaves res false, and execute ignores the value, so a
            // read that fails to start is only logged.
            res = connection.gatt.readCharacteristic(characteristic);
            Logger.debug(logTag, "res: " + res);
        } catch (Exception e) {}
        return res;
    }

    @Override
    public final boolean execute() {
        // Returns true as soon as the read is requested, because the read result arrives later
        // through onUpdate.
        executeRead();
        return true;
    }

    @Override
    public final boolean onTimeout() {
        return false;
    }

    @Override
    public final void onUpdate(Procedure.ProcedureEvent evt) {
        Logger.info(logTag, "onUpdate[+], command: " + request.commandId);

        // Only code 262 passes. Its high byte is 1 (262 >> 8 == 1), so the first test already
        // follows from the second.
        if ((evt.code >> 8) != 1 || evt.code != 262) {
            return;
        }

        GattEvent evt2 = (GattEvent) evt;

        // The characteristic is compared by reference, so the event must carry the same object
        // chosen in the constructor. Reads for other devices or characteristics are ignored.
        if (!evt2.address.equals(command.deviceId) || evt2.characteristic != characteristic) {
            return;
        }

        Logger.info(logTag, "doUpdate[+]");

        // Starts as failure, so a bad status, an empty payload or an unhandled type ends the task
        // as complete but unsuccessful.
        success = false;

        status = evt2.status;
        response = evt2.payload;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            success = false;
        } else {
            if (response != null && response.value != null) {
                switch (commandType) {
                    case 1024:
                        // A status read parses the payload bytes and updates the device before it
                        // counts as success. An ack read succeeds on any non-null value.
                        command.updateStatus(Procedure.Result.parse(response.value));
                        success = true;
                        break;
                    case 1026:
                        success = true;
                        break;
                    default:
                        break;

                }

            }
        }

        // Set on every matched event, successful or not, so one matching read ends the task.
        complete = true;
    }

    @Override
    public final void onComplete() {
        Logger.debug(
                logTag,
                "onComplete[+][" + command.deviceId + "][" + commandId
                        + "] success: " + success + ", data: "
                        + ((response == null) ? "btResponse null" : HexUtils.toHexString(response.value))
        );

        // Posted whatever the outcome. If no matching event arrived, status and payload keep their
        // initial values of 0 and null.
        GattEvent resEvt = new GattEvent(271, command.deviceId);

        resEvt.gatt = (connection == null ? null : connection.gatt);
        resEvt.characteristic = characteristic;
        resEvt.status = status;
        resEvt.payload = response;
        resEvt.commandCode = commandType;
        resEvt.complete = complete;
        resEvt.success = success;
        EventBus.getInstance().post(resEvt);
    }
}
