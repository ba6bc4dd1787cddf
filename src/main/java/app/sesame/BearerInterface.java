package app.sesame;

/**
 * One way of reaching a device, Bluetooth or MQTT: its connection state ॱ (0 none, 2 connecting,
 * 4 connected, 6 ready) with the flags the device keeps for it, and the checks the device supplies.
 * The flags come from the device's latest advertisement or info report on this bearer: ˏ whether
 * that report is valid, ˊ whether the device reports itself paired (occupied), autoConnect its
 * auto-connect bit and timeMs when the report was taken.
 */
public abstract class BearerInterface {
    private final String name;
    private final DeviceState device;
    public int ॱ;
    public boolean ˊ;
    public boolean ˏ;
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
    public abstract boolean ˋ();

    /** Whether a connection is under way. */
    public abstract boolean ˏ();

    /** Why ˋ fails, or an empty string. */
    public abstract String ˎ();
}
