/*
 * Routes a notification link to a screen by matching the whole link against three regular
 * expressions held in public fields. The first path segment is the device id. The patterns are
 * tried in the order battery, history, version, and the first match wins.
 */
package app.sesame;

import android.app.Activity;
import android.net.Uri;

import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.sesame.BatteryReplacementTutorialActivity;

/**
 * The links a notification may open, sesame://host/DEVICE/PAGE: the battery tutorial, the lock
 * (for its history) or the lock's settings (for its firmware version).
 */
public final class EventRoutes implements NotificationRouter.Listener {
    public static EventRoutes instance;

    /**
     * Each field is a regular expression that must match the entire link string. Leaving a field
     * null disables that route.
     */
    public String batteryRoute;
    public String historyRoute;
    public String versionRoute;

    @Override
    public void onRoute(Activity activity, Uri uri) {
        String link = uri.toString();
        String deviceId = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        // A link with no path segment names no device, so nothing opens.
        if (deviceId == null) {
            return;
        }
        if (batteryRoute != null && link.matches(batteryRoute)) {
            BatteryReplacementTutorialActivity.start(activity, deviceId);
        } else if (historyRoute != null && link.matches(historyRoute)) {
            // When already on the landing screen, nothing new is started for the history route.
            if (!(activity instanceof LandingActivity)) {
                LandingActivity.startForDevice(activity, deviceId);
            }
        } else if (versionRoute != null && link.matches(versionRoute)) {
            DeviceNavigator.open(activity, deviceId);
        }
    }
}
