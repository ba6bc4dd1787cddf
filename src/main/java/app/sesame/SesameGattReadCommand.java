package app.sesame;

import android.bluetooth.BluetoothGattCharacteristic;

public final class SesameGattReadCommand extends TaskHolder.CommandTask {
    public GattHandles device;
    private Sesame context;
    private BluetoothGattCharacteristic characteristic;
    private ILockCommand command;
    private int commandCode;
    private ValueData btResponse;
    private String address;
    private int status;
    private String logTag = "[SesameGattReadCmdCtx]";
    /**
     * Returns false when the read cannot start, including when the GATT call throws.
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
    public final boolean run() {
        // The read result is ignored; outcome arrives only through onMessage.
        tryReadCharacteristic();
        return true;
    }
    @Override
    public final void onMessage(ProcedureEvent msg) {
        // The high byte selects the event family; only family 1 events are considered, and 262 is
        // also in that family.
        boolean isGattEvent = msg.code >> 8 == 1;
        // 262: characteristic read event
        if (isGattEvent && msg.code == 262) {
            GattEvent event = (GattEvent) msg;
            // Characteristic is matched by reference, so a read on another instance of the same
            // UUID is ignored.
            if (event.id.equals(this.context.id)
                    && event.characteristic == this.characteristic) {
                // Reset before checking so a failed or empty read reports failure while still
                // completing the task.
                success = false;
                this.status = event.status;
                this.btResponse = event.response;
                if (this.status == 0
                        && this.btResponse != null
                        && this.btResponse.value != null) {
                    switch (this.commandCode) {
                    case 512: // read lock status
                        this.success = true;
                        Status ilockState = this.context.getState();
                        ilockState.lastUpdated = System.currentTimeMillis();
                        this.context.updateIlockStatus(ILockStatus.parse(this.btResponse.value));
                        break;
                    case 513: // read IO data
                        this.success = true;
                        this.context.updateIlockValue(DataParser.parse(this.btResponse.value));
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
                // The task completes on any matching read event, including a nonzero status or
                // null value.
                this.completed = true;
            }
        }
    }
    @Override
    public final boolean canRetry() {
        // A read is never retried by the holder.
        return false;
    }
    @Override
    public final void onComplete() {
        Logger.debug(this.logTag,
                "onComplete[+][" + this.context.id + "][" + this.taskName + "] success: " + this.success + ", data: "
                        + (this.btResponse == null ? "btResponse null" : HexUtil.toHex(this.btResponse.value)));
        // 271: characteristic read result event
        GattEvent result = new GattEvent(271, this.context.id);
        // The device may be null here, so the gatt field can be null in the posted event.
        result.gatt = this.device == null ? null : this.device.gatt;
        result.characteristic = this.characteristic;
        result.response = this.btResponse;
        result.statusCode = this.status;
        result.commandCode = this.commandCode;
        result.completed = this.completed;
        result.success = this.success;
        EventHub.getDefault().post(result);
    }
    public SesameGattReadCommand(ILockCommand command, Sesame sesame) {
        // The timeout is 15 seconds, written as 15 * 1000 ms.
        super(2, 15 * 1000, "SESAME_CMD_TASK");
        this.command = command;
        this.commandCode = command.code;
        this.taskName = command.commandName;
        context = sesame;
        this.device = this.context.device;
        // Without a device the task starts already completed and unsuccessful.
        if (this.device.device != null) {
            this.address = this.device.device.getAddress();
        } else {
            this.success = false;
            this.completed = true;
        }
        // Codes other than 512 to 516 leave the characteristic null, so no read event will match
        // it.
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
