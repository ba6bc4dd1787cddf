// A Bluetooth LE device as the phone's radio meets it, for the device stand-ins (the lock, the
// gateway): what it advertises, its GATT table, and what it answers when the phone connects, reads,
// writes and subscribes. The phone's part of the start (src/test) carries these to the app's
// BluetoothGatt; a stand-in only speaks its side.
package app.sesame.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class BlePeripheral {

    /** The phone's end of a link: what the device sends it. */
    public interface Central {
        void notify(UUID characteristic, byte[] value);

        /** The device drops the link. */
        void drop();
    }

    public final String address;
    /** The Bluetooth name (alias) the device shows. */
    public volatile String name;
    protected volatile Central central;
    /** Characteristics whose notifications the phone switched on (CCCD written). */
    protected final Map<UUID, Boolean> subscribed = new LinkedHashMap<>();

    protected BlePeripheral(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** The service UUIDs it advertises, or null while it does not advertise (linked). */
    public abstract List<UUID> advertisedServices();

    /** Its manufacturer-specific data, first entry: the company id, then the bytes. */
    public abstract byte[] manufacturerData();

    public int companyId() {
        return 0xFFFF;
    }

    /** Its service data entries (the 16-bit UUID, then the bytes), or an empty map. */
    public Map<UUID, byte[]> serviceData() {
        return Map.of();
    }

    /** Its GATT table: each service with its characteristics. */
    public abstract Map<UUID, List<UUID>> services();

    public synchronized void connect(Central central) {
        this.central = central;
        subscribed.clear();
    }

    public synchronized void disconnect() {
        central = null;
        subscribed.clear();
    }

    public boolean linked() {
        return central != null;
    }

    public synchronized void subscribe(UUID characteristic, boolean on) {
        subscribed.put(characteristic, on);
    }

    /** The value a read returns; null answers with a failed read. */
    public abstract byte[] read(UUID characteristic);

    /** A write from the phone; false answers with a failed write. */
    public abstract boolean write(UUID characteristic, byte[] value);

    /** It asks a phone that links to it to pair (a security request), as a device with encrypted data does. */
    public boolean asksToPair() {
        return false;
    }

    public int mtu(int asked) {
        return Math.min(asked, 23);
    }

    /** Sends a notification, if the phone is linked and subscribed to it. */
    protected void send(UUID characteristic, byte[] value) {
        Central c = central;
        if (c != null && Boolean.TRUE.equals(subscribed.get(characteristic))) {
            c.notify(characteristic, value);
        }
    }
}
