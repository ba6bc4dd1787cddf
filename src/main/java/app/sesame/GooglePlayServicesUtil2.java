/*
 * Thin layer over PlayServicesUtilCore for checking Google Play services availability and for
 * turning an error code into an intent or pending intent that can fix it. getInstance returns one
 * shared instance for the instance methods, while the static methods are called directly.
 * Availability checks report transient states as code 18. Resolution intents for codes 1 and 2 can
 * carry a tag built from the services version, an optional tag and the calling app's package and
 * version.
 */
package app.sesame;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class GooglePlayServicesUtil2 {

    public static final int playServicesVersionCode = PlayServicesUtilCore.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    private static final GooglePlayServicesUtil2 instance = new GooglePlayServicesUtil2();

    GooglePlayServicesUtil2() {}

    public int isGooglePlayServicesAvailable(Context context) {
        // -1 is passed to getErrorCode as the required version.
        int code = getErrorCode(context, -1);
        return code;
    }

    @Deprecated
    public final Intent getErrorResolutionIntent(int errorCode) {
        // With a null context, codes 1 and 2 always take the tagged-package branch, and the tag
        // has empty package and version parts.
        return getResolutionIntent(null, errorCode, null);
    }

    public String getErrorString(int errorCode) {
        return PlayServicesUtilCore.getErrorString(errorCode);
    }

    public PendingIntent getErrorPendingIntent(Context context, int errorCode, int requestCode) {
        return getErrorPendingIntentWithTag(context, errorCode, requestCode, null);
    }

    public final PendingIntent getErrorPendingIntentWithTag(Context context, int errorCode, int requestCode, String tag) {
        Intent intent = getResolutionIntent(context, errorCode, tag);
        // No intent for the code means no pending intent, so callers get null for codes other than
        // 1, 2 and 3.
        return intent == null ? null
                : PendingIntent.getActivity(context, requestCode, intent, 268435456);
    }

    public boolean isUserRecoverableError(int errorCode) {
        return PlayServicesUtilCore.isUserRecoverableError(errorCode);
    }

    /**
     * Returns an {@link Intent} for the given error code, or <code>null</code> if there is none.
     *
     * @param context   the context, may be null
     * @param errorCode the error code
     * @param tag       an optional tag that is added to the intent
     */
    public static Intent getResolutionIntent(Context context, int errorCode, String tag) {
        switch(errorCode) {
            case 1:
            case 2:
                // Codes 1 and 2 use an alternate intent when the device check asks for one, and
                // otherwise the services package with a tag. Code 3 opens the package without a
                // tag.
                if (context != null && DeviceCheck.needsAlternateIntent(context)) {
                    return ResolutionIntents.alternate();
                } else {
                    return ResolutionIntents.forPackageWithTag("com.google.android.gms", buildGcoreTag(context, tag));
                }
            case 3:
                return ResolutionIntents.forPackage("com.google.android.gms");
            default:
                return null;
        }
    }

    public static int getErrorCode(Context context, int requiredSkdVersion) {
        int status = PlayServicesUtilCore.checkAvailability(context, requiredSkdVersion);
        // A status that PlayServicesUtilCore reports as transient is replaced by 18, and any other
        // status passes through unchanged.
        return PlayServicesUtilCore.isTransientStatus(context, status) ? 18 : status;
    }

    private static String buildGcoreTag(Context context, String tag) {
        // Each part is separated by a dash even when empty. For example, tag "x", package "p" and
        // version 7 give gcore_N-x-p-7, with N the services version code, and a null context with
        // no tag gives gcore_N---.
        StringBuilder builder = new StringBuilder();
        builder.append("gcore_");
        builder.append(playServicesVersionCode);
        builder.append("-");
        if (!TextUtils.isEmpty(tag)) {
            builder.append(tag);
        }

        builder.append("-");
        if (context != null) {
            builder.append(context.getPackageName());
        }

        builder.append("-");
        if (context != null) {
            try {
                // If the package lookup fails, the version part is left empty.
                builder.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return builder.toString();
    }

    public static void ensureInstalled(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        PlayServicesUtilCore.ensureAvailable(context);
    }

    public static GooglePlayServicesUtil2 getInstance() {
        return instance;
    }

    public static void cancelNotifications(Context context) {
        PlayServicesUtilCore.cancelNotifications(context);
    }

    public static boolean shouldShowErrorDialog(Context context, int errorCode) {
        // Uses the same transient check that makes getErrorCode return 18.
        return PlayServicesUtilCore.isTransientStatus(context, errorCode);
    }

}
