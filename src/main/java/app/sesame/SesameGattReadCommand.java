/*
 * Reads one GATT characteristic of a Sesame device as a queued command task and reports the
 * outcome on the EventBus. The constructor picks the characteristic from the command code. execute
 * starts the read. onUpdate waits for the matching read event, records its status and payload, and
 * for lock-status and IO-data reads parses the bytes into the device context. onComplete then
 * posts a result event that copies the task's success, complete and payload state.
 */
package app.sesame;

import android.bluetooth.BluetoothGattCharacteristic;

public final class SesameGattReadCommand extends TaskHolder.CommandTask {
    public GattHandles device;
    private SesameDevice2 context;
    private BluetoothGattCharacteristic characteristic;
    private SesameCommand command;
    private int commandCode;
    private CmdTasks.GattPayload btResponse;
    private String address;
    private int status;
    private String logTag = "[SesameGattReadCmdCtx]";
    /**
     * The Bluetooth read only starts here, and its result arrives later as an event. Any exception
     * from the call is folded into false.
     */
    private boolean tryReadCharacteristic() {
        boolean success;
        try {
            success = this.device.gatt.readCharacteristic(this.characteristic);
        } catch (Exception closedGatt) {
            success = false;
        }
        return success;
    }
    @Override
    public final boolean execute() {
        tryReadCharacteristic();
        return true;
    }
    @Override
    public final void onUpdate(Procedure.ProcedureEvent msg) {
        // The high byte selects the event group. For example, 262 is 0x106, so shifting right by 8
        // gives 1 and the group check passes.
        boolean isGattEvent = msg.code >> 8 == 1;
        // 262: characteristic read event
        if (isGattEvent && msg.code == 262) {
            GattEvent event = (GattEvent) msg;
            // Events for another device, or for a different characteristic object (compared by
            // reference), are ignored and leave the task open.
            if (event.address.equals(this.context.deviceId)
                    && event.characteristic == this.characteristic) {
                // success stays false unless status is 0, a payload with a value arrived, and the
                // code is one of 512 to 516.
                success = false;
                this.status = event.status;
                this.btResponse = event.payload;
                if (this.status == 0
                        && this.btResponse != null
                        && this.btResponse.value != null) {
                    switch (this.commandCode) {
                    case 512: // read lock status
                        this.success = true;
                        this.context.lastStatusTime = System.currentTimeMillis();
                        this.context.updateIlockStatus(StatusParser.parse(this.btResponse.value));
                        break;
                    case 513: // read IO data
                        this.success = true;
                        this.context.updateIlockValue(DataParser.parseFromBytes(this.btResponse.value));
                        break;
                    case 514:
                        this.success = true;
                        break;
                    case 515:
                        this.success = true;
                        break;
                    case 516:
                        this.success = true;
                        break;
                    }
                }
                // Any matching event ends the task, whether or not it succeeded.
                this.complete = true;
            }
        }
    }
    @Override
    public final boolean onTimeout() {
        return false;
    }
    @Override
    public final void onComplete() {
        Logger.debug(this.logTag,
                "onComplete[+][" + this.context.deviceId + "][" + this.commandName + "] success: " + this.success + ", data: "
                        + (this.btResponse == null ? "btResponse null" : HexUtils.toHex(this.btResponse.value)));
        // 271: characteristic read result event
        GattEvent result = new GattEvent(271, this.context.deviceId);
        // device may be null, so the posted event then carries a null gatt.
        result.gatt = this.device == null ? null : this.device.gatt;
        result.characteristic = this.characteristic;
        result.payload = this.btResponse;
        result.status = this.status;
        result.commandCode = this.commandCode;
        result.complete = this.complete;
        result.success = this.success;
        EventBus.getDefault().post(result);
    }
    public SesameGattReadCommand(SesameCommand command, SesameDevice2 sesame) {
        super(2, 15 * 1000, "SESAME_CMD_TASK");
        this.command = command;
        this.commandCode = command.code;
        this.commandName = command.commandName;
        context = sesame;
        this.device = this.context.btContext;
        // Without a BluetoothDevice, the task is already complete and unsuccessful at
        // construction. The characteristic is still chosen below.
        if (this.device.device != null) {
            this.address = this.device.device.getAddress();
        } else {
            this.success = false;
            this.complete = true;
        }
        // 515 and 516 both read the notify characteristic. Codes outside 512 to 516 leave
        // characteristic null.
        switch (this.commandCode) {
        case 514:
            this.characteristic = this.device.txCharacteristic;
            break;
        case 516:
            this.characteristic = this.device.notifyCharacteristic;
            break;
        case 515:
            this.characteristic = this.device.notifyCharacteristic;
            break;
        case 512:
            this.characteristic = this.device.rxCharacteristic;
            break;
        case 513:
            this.characteristic = this.device.readCharacteristic;
            break;
        }
    }
}
