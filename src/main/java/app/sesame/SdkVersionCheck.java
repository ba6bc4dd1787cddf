/*
 * Static checks of the running Android API level. Each method compares Build.VERSION.SDK_INT
 * against one fixed level and returns true for that level and every later one. The methods are not
 * listed in level order, so check the number before reusing one.
 */
package app.sesame;

import android.os.Build;

public final class SdkVersionCheck {
    /**
     * Util for checking Android SDK
     */
    public static boolean isNewerThanOrEqualToLollipop() {
        // API 21 or higher.
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isNewerThanOrEqualToOreo() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isNewerThanOrEqualToKitkat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isNewerThanOrEqualToIcsMR1() {
        return Build.VERSION.SDK_INT >= 15;
    }

    public static boolean isNewerThanOrEqualToJellybean() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isNewerThanOrEqualToJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean isNewerThanOrEqualToKitKatWatch() {
        return Build.VERSION.SDK_INT >= 20;
    }

    /**
     * API 24 or higher; DeviceUtils.getLocale uses it to choose between LocaleList and the single
     * legacy locale field.
     */
    public static boolean isNewerThanOrEqualToNougat() {
        return Build.VERSION.SDK_INT >= 24;
    }
}
