package app.sesame;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Values carried by the command tasks' events.
 */
public final class CmdTasks {

    /**
     * A characteristic's UUID and the value it had when the event was made.
     */
    public static final class GattPayload {
        public UUID uuid;
        public byte[] value;

        public static GattPayload fromCharacteristic(BluetoothGattCharacteristic characteristic) {
            GattPayload payload = new GattPayload();
            if (characteristic != null) {
                payload.uuid = characteristic.getUuid();
                byte[] value = characteristic.getValue();
                payload.value = value == null ? null : value.clone();
            }
            return payload;
        }
    }
}
