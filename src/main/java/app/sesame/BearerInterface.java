package app.sesame;

/**
 * One way of reaching a device, Bluetooth or MQTT: its connection state ॱ (0 none, 2 connecting,
 * 4 connected, 6 ready) with the flags the device keeps for it, and the checks the device supplies.
 */
public abstract class BearerInterface {
    private final String name;
    private final DeviceState device;
    public int ॱ;
    public boolean ˊ;
    public boolean ˏ;
    public int ʽ;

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
