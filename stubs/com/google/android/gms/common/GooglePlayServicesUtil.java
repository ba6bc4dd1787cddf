// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served on
// Maven Central). zze(Context, int) is the name the code calls for the check that a uid belongs to the
// Play services package.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static boolean zze(Context context, int uid) {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages == null) {
            return false;
        }
        for (String name : packages) {
            if (GOOGLE_PLAY_SERVICES_PACKAGE.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
