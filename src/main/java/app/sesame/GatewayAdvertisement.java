package app.sesame;

import android.bluetooth.BluetoothDevice;

/**
 * One parsed BLE advertisement. type: 0 a lock, 1 a lock on the alternative service, 2 a
 * gateway, 3 a device on the extended service. BleAdvParser fills the fields its type carries;
 * the others stay null or 0.
 */
public final class GatewayAdvertisement {
    public final int type;
    public final BluetoothDevice device;

    /** MAC address of the scanned device and the address the advertisement carries. */
    public byte[] deviceMac;
    public byte[] advertisedMac;
    public int rssi;

    /** Flags byte (locks) or status byte of the service data (gateways). */
    public byte state;

    /** Gateway: manufacturer bytes 0..15 and 16..26, and the other bytes of the service data. */
    public byte[] advData;
    public byte[] extraData;
    public byte serviceByte0, serviceByte1, serviceByte2, serviceByte3, serviceByte4, serviceByte6;

    /** Extended service: the leading byte, the four status bytes and the optional extension. */
    public byte leadingByte;
    public byte[] statusBytes;
    public boolean hasExtendedData;
    public byte[] extendedHead;
    public byte[] extendedTail;

    /** The raw manufacturer data the advertisement was parsed from. */
    public byte[] scanRecord;

    public GatewayAdvertisement(int type, BluetoothDevice device) {
        this.type = type;
        this.device = device;
    }
}
