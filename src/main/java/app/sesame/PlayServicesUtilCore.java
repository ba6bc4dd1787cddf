/*
 * Checks the Play services package on this device and maps its state to numeric status codes, with
 * names for logging and a test for which codes a user can fix. checkAvailability produces the
 * status from the package lookup, the version and the enabled flag. ensureAvailable turns a
 * nonzero status into one of two exceptions, and isTransientStatus tells apart a missing package
 * that is only being installed.
 */
package app.sesame;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * Whether the Google Play services package is installed, recent enough and enabled on this
 * device: 0 yes, 1 missing, 2 too old, 3 disabled, 18 being updated.
 */
final class PlayServicesUtilCore {
    /** The Play services version this code was built for. */
    static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final String PACKAGE = "com.google.android.gms";
    private static final int NOTIFICATION_ID = 10436;

    private PlayServicesUtilCore() {
    }

    static String getErrorString(int errorCode) {
        switch (errorCode) {
            case 0:
                return "SUCCESS";
            case 1:
                return "SERVICE_MISSING";
            case 2:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3:
                return "SERVICE_DISABLED";
            case 9:
                return "SERVICE_INVALID";
            case 18:
                return "SERVICE_UPDATING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    static boolean isUserRecoverableError(int errorCode) {
        // Only 1, 2, 3 and 9 count as recoverable; 0, 18 and any unknown code return false.
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /** A required version of -1 means the version this code was built for. */
    static int checkAvailability(Context context, int requiredVersion) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
        // Example: with -1 the required version becomes 12451000, so an installed versionCode of
        // 12000000 returns 2.
        int required = requiredVersion == -1 ? GOOGLE_PLAY_SERVICES_VERSION_CODE : requiredVersion;
        // The version is checked before the enabled flag, so a package that is both old and
        // disabled reports 2, not 3; this method returns only 0, 1, 2 or 3.
        if (info.versionCode < required) {
            return 2;
        }
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return 3;
        }
        return 0;
    }

    /** True when the status is 18, or the package is missing while an install of it is under way. */
    static boolean isTransientStatus(Context context, int status) {
        if (status == 18) {
            return true;
        }
        if (status != 1) {
            return false;
        }
        // Any install session on the device whose package name is the Play services package
        // counts, whatever its progress.
        for (PackageInstaller.SessionInfo session : context.getPackageManager().getPackageInstaller().getAllSessions()) {
            if (PACKAGE.equals(session.getAppPackageName())) {
                return true;
            }
        }
        return false;
    }

    static void ensureAvailable(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        int status = checkAvailability(context, -1);
        if (status != 0) {
            // A resolution intent makes the error repairable by the caller; without one the
            // package is reported as simply not available, and both exceptions carry the status.
            Intent intent = GooglePlayServicesUtil2.getResolutionIntent(context, status, "e");
            if (intent == null) {
                throw new GooglePlayServicesNotAvailableException(status);
            }
            throw new GooglePlayServicesRepairableException(status, "Google Play Services not available", intent);
        }
    }

    static void cancelNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
