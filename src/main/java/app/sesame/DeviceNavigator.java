package app.sesame;

import android.app.Activity;

/**
 * Opens a lock's settings from the main screen's title.
 */
public final class DeviceNavigator {
    private DeviceNavigator() {
    }

    public static void open(Activity activity, String deviceId) {
        SesameSettingActivity.start(activity, deviceId);
    }
}
