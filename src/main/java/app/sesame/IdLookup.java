package app.sesame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Finds the crash reporter's app id in the manifest's meta-data: under its current key, or under
 * the older key as a fallback. Either is null when absent.
 */
public final class IdLookup {

    public String getAppId(Context context) {
        return metaData(context, "io.fabric.ApiKey");
    }

    public String getFallbackAppId(Context context) {
        return metaData(context, "com.crashlytics.ApiKey");
    }

    private static String metaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
