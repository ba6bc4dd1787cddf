package app.sesame;

/**
 * Marks a screen that works on a device's firmware or gateway settings.
 */
public interface Marker2 {
}
