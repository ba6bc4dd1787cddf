/*
 * Holds a Bluetooth device, its GATT connection, three GATT services and ten characteristics as
 * public mutable fields, with no logic of its own. Every field starts null and has no setter or
 * check, so code that reads one must handle null until something assigns it.
 */
package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public final class GattHandles {
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattService commandService;
    public BluetoothGattService keyService;
    public BluetoothGattService deviceInfoService;
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic indicateCharacteristic;
    public BluetoothGattCharacteristic rxCharacteristic;
    public BluetoothGattCharacteristic txCharacteristic;
    public BluetoothGattCharacteristic batteryCharacteristic;
    public BluetoothGattCharacteristic statusCharacteristic;
    public BluetoothGattCharacteristic keyCharacteristic;
    public BluetoothGattCharacteristic ackCharacteristic;
}
