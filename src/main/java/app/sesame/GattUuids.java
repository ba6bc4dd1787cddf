package app.sesame;

import java.util.UUID;

/**
 * Service and characteristic UUIDs of the lock and the gateway: those they advertise (scanned for
 * and told apart by BleAdvParser) and those of their GATT services (looked up by BtConnector).
 */
public final class GattUuids {
    private static UUID uuid(int n) {
        return UUID.fromString(String.format("3364%04x-9fb0-4be1-a326-a8e43a90f484", n));
    }

    /** The standard client characteristic configuration descriptor. */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // advertised services; a lock advertises one of four, all of one kind
    public static final UUID lockAdvUuid1 = uuid(0x0001);
    public static final UUID lockAdvUuid2 = uuid(0x0002);
    public static final UUID lockAdvUuid3 = uuid(0x0003);
    public static final UUID lockAdvUuid4 = uuid(0x0004);
    public static final UUID lockService = lockAdvUuid1;
    public static final UUID altLockService = uuid(0x0005);
    public static final UUID gatewayService = uuid(0x0006);
    public static final UUID extendedService = uuid(0x0007);
    public static final UUID[] uuids = {lockAdvUuid1, lockAdvUuid2, lockAdvUuid3, lockAdvUuid4, altLockService, gatewayService, extendedService};

    // the lock's ILOCK service
    public static final UUID ilockServiceUuid = uuid(0x0100);
    public static final UUID ilockStatusUuid = uuid(0x0101);
    public static final UUID ilockReadUuid = uuid(0x0102);
    public static final UUID ilockTxUuid = uuid(0x0103);
    public static final UUID ilockNotifyUuid = uuid(0x0104);
    public static final UUID ilockRxUuid = uuid(0x0105);
    public static final UUID NOTIFY_UUID = ilockReadUuid;

    // the command service of the second lock generation
    public static final UUID sesameServiceUuid = uuid(0x0200);
    public static final UUID writeUuid = uuid(0x0201);
    public static final UUID keyUuid = uuid(0x0202);
    public static final UUID CHARACTERISTIC_UUID = keyUuid;

    // the gateway's service
    public static final UUID gatewayServiceUuid = uuid(0x0300);
    public static final UUID gatewayStatusUuid = uuid(0x0301);
    public static final UUID gatewayIndicateUuid = uuid(0x0302);
    public static final UUID gatewayAckUuid = uuid(0x0303);
}
