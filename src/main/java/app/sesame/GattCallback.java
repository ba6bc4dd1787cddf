package app.sesame;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * Gatt events callback
 * post to EventBus to let others listen to the event
 */
public final class GattCallback extends BluetoothGattCallback {

    /**
     * instance of the manager
     */
    private BleManager manager;

    /**
     * constructor, hold onto the manager
     * @param bleManager BleManager instance
     */
    public GattCallback(BleManager bleManager) {
        super();
        this.manager = bleManager;
    }

    /**
     * notifies when BLE connection state changes
     * @param gatt   BluetoothGatt instance
     * @param status status for the operation
     * @param newState current state
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Every callback posts its event after logging. Listeners on EventBus receive the
        // BluetoothGatt itself and must use the same handle for follow-up operations.
        super.onConnectionStateChange(gatt, status, newState);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onConnectionStateChange[+], mNewState: " + newState + ", status: " + status);

        // clean up, if it is disconnected
        if(newState == BluetoothProfile.STATE_DISCONNECTED){
            // A disconnected handle is closed here, before listeners hear about it. Listeners must
            // not reuse that gatt for reconnecting or further operations and should open a new
            // connection instead.
            gatt.close();
        }

        // notify listeners
        GattEvent btevt = new GattEvent(260, address);
        btevt.gatt = gatt;
        btevt.status = status;
        btevt.newState = newState;
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when BLE services are discovered
     * @param gatt   BluetoothGatt instance
     * @param status status for the operation
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onServicesDiscovered[+], status: " + status);

        // Listeners should check status before reading services from the handle. A failed
        // discovery is still posted.
        GattEvent btevt = new GattEvent(261, address);
        btevt.gatt = gatt;
        btevt.status = status;
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when a BLE Gatt characteristic is read
     * @param gatt BluetoothGatt instance
     * @param characteristic characteristic that gets read
     * @param status status for the read operation
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onCharacteristicRead[+], status: " + status);

        GattEvent btevt = new GattEvent(262, address);
        btevt.gatt = gatt;
        btevt.status = status;
        btevt.characteristic = characteristic;
        // The payload is built once here, at callback time, so listeners get the value as it was
        // when the read completed.
        btevt.payload = CmdTasks.GattPayload.fromCharacteristic(characteristic);
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when BLE Gatt characteristics are set/written
     * @param gatt BluetoothGatt instance
     * @param characteristic characteristic that gets changed
     * @param status status for the write operation
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onCharacteristicWrite[+], status: " + status);

        GattEvent btevt = new GattEvent(263, address);
        btevt.gatt = gatt;
        btevt.status = status;
        // No payload is attached for writes. Listeners get only the characteristic and status.
        btevt.characteristic = characteristic;
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when BLE Gatt characteristics are changed
     * @param gatt BluetoothGatt instance
     * @param characteristic characteristic that gets changed
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "][" + characteristic.getUuid().toString() + "]onCharacteristicChanged[+].");

        // Notifications and indications carry no status parameter, so only the characteristic and
        // its payload are posted.
        GattEvent btevt = new GattEvent(267, address);
        btevt.gatt = gatt;
        btevt.characteristic = characteristic;
        // Built here, not later, because the characteristic object's value can change with the
        // next notification.
        btevt.payload = CmdTasks.GattPayload.fromCharacteristic(characteristic);
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when a BLE Gatt descriptor is read
     * @param gatt BluetoothGatt instance
     * @param descriptor descriptor that gets read
     * @param status status for the read operation
     */
    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Unlike the other callbacks, the descriptor callbacks skip the super call. They only log
        // and post.
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onDescriptorRead[+], status: " + status);

        GattEvent btevt = new GattEvent(264, address);
        btevt.gatt = gatt;
        btevt.status = status;
        btevt.descriptor = descriptor;
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when a BLE Gatt descriptor is written
     * @param gatt BluetoothGatt instance
     * @param descriptor descriptor that gets written
     * @param status status for the write operation
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onDescriptorWrite[+], status: " + status);

        // Listeners typically wait on this event before enabling the next notification, since the
        // stack runs one descriptor write at a time.
        GattEvent btevt = new GattEvent(265, address);
        btevt.gatt = gatt;
        btevt.status = status;
        btevt.descriptor = descriptor;
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when BLE reliable operation completes
     * @param gatt   BluetoothGatt instance
     * @param status status for the operation
     */
    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onReliableWriteCompleted[+], status: " + status);

        // Posted with status only. Which writes were part of the reliable transaction is tracked
        // by the caller.
        GattEvent btevt = new GattEvent(266, address);
        btevt.gatt = gatt;
        btevt.status = status;
        EventBus.getInstance().post(btevt);
    }

    /**
     * notifies when the remote RSSI has been read
     * @param gatt BluetoothGatt instance
     * @param rssi remote RSSI value
     * @param status status for the operation
     */
    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onReadRemoteRssi[+], status: " + status);

        GattEvent btevt = new GattEvent(268, address);
        btevt.gatt = gatt;
        btevt.status = status;
        btevt.rssi = rssi;
        EventBus.getInstance().post(btevt);
    }

    /**
     * notification triggered when MTU is changed
     * @param gatt   BluetoothGatt instance
     * @param mtu    the new MTU value
     * @param status status for the operation
     */
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());
        Logger.info("BluetoothManager", "[" + address + "]onMtuChanged[+], status: " + status);

        // This carries the MTU actually agreed with the peer. For example, a request of 128 may
        // settle at a lower value if the peer supports less.
        GattEvent btevt = new GattEvent(269, address);
        btevt.gatt = gatt;
        btevt.status = status;
        btevt.mtu = mtu;
        EventBus.getInstance().post(btevt);
    }
}
