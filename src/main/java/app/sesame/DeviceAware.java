package app.sesame;

/**
 * Marks a screen that works on one device, where a reconnect retry may be offered.
 */
public interface DeviceAware {
}
