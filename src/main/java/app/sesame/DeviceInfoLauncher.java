package app.sesame;

import android.app.Activity;

/**
 * Opens a lock's details from its settings.
 */
public final class DeviceInfoLauncher {
    private DeviceInfoLauncher() {
    }

    public static void launch(Activity activity, String deviceId) {
        DeviceDetailActivity.start(activity, deviceId);
    }
}
