package app.sesame;

/**
 * Marker type letting device callbacks be dispatched as event listeners.
 */
public interface DeviceCallback extends Api.Listener {
}
