package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * A Bluetooth event for one device address: bonding and adapter broadcasts (256-258), GATT
 * callbacks (260-269), and the end of a written (270) or read (271) GATT command.
 */
public class GattEvent extends Procedure.ProcedureEvent {
    public String address;
    public String action;
    public BluetoothDevice device;
    public int bondState;
    public BluetoothGatt gatt;
    public int status;
    public int newState;
    public BluetoothGattCharacteristic characteristic;
    public BluetoothGattDescriptor descriptor;
    public CmdTasks.GattPayload payload;
    public int rssi;
    public int mtu;
    /** The command a 270 or 271 event ends. */
    public Object command;
    public int commandCode;
    public int result;
    public boolean complete;
    public boolean success;

    public GattEvent(int code, String address) {
        super(code);
        this.address = address;
    }

    /** The value the characteristic carried when the event was made. */
    public byte[] getPacketData() {
        return payload.value;
    }

    public void setDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setResultCode(int result) {
        this.result = result;
    }

    public void setCommand(Object command) {
        this.command = command;
    }

    public void setCommandCode(int commandCode) {
        this.commandCode = commandCode;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setStatusByte(byte status) {
        this.status = status;
    }
}
