package app.sesame;

/**
 * One way of reaching a device, Bluetooth or MQTT: its connection state (0 none, 2 connecting,
 * 4 connected, 6 ready) with the flags the device keeps for it, and the checks the device supplies.
 * The flags come from the device's latest advertisement or info report on this bearer: reportValid
 * whether that report is valid, occupied whether the device reports itself paired, autoConnect its
 * auto-connect bit and timeMs when the report was taken.
 */
public abstract class BearerInterface {
    private final String name;
    private final DeviceState device;
    public int state;
    public boolean occupied;
    public boolean reportValid;
    public int ʽ;
    public long timeMs;
    public boolean autoConnect;
    /** When the device last sent its status over this bearer (ms). */
    public long lastStateTime;
    /** When the device's info report last arrived over this bearer (seconds). */
    public long lastInfoTime;

    public BearerInterface(String name, DeviceState device) {
        this.name = name;
        this.device = device;
    }

    /** Whether the bearer can be used now. */
    public abstract boolean isAvailable();

    /** Whether a connection is under way. */
    public abstract boolean isConnecting();

    /** Why isAvailable fails, or an empty string. */
    public abstract String unavailableReason();
}
