package app.sesame;

/**
 * Identifiers a device can be told apart by.
 */
public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    /** The kinds of identifier; none is named by the code yet. */
    public enum Type {
    }
}
