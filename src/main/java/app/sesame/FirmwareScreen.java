package app.sesame;

/**
 * Marks a screen that downloads and installs firmware.
 */
public interface FirmwareScreen {
}
