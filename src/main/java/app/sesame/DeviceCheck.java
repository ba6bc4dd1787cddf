package app.sesame;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether Play services is updated through the watch's companion instead of the Play Store.
 */
final class DeviceCheck {
    private DeviceCheck() {
    }

    static boolean needsAlternateIntent(Context context) {
        return Build.VERSION.SDK_INT < 24 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }
}
