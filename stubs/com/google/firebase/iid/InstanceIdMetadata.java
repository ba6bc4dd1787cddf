// Stand-in for Firebase's instance-id metadata (not served in a usable version on Maven Central): the
// app version and the sender id that tokens are issued for.
package com.google.firebase.iid;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.FirebaseApp;

public final class InstanceIdMetadata {
    private final Context context;

    InstanceIdMetadata(Context context) {
        this.context = context;
    }

    /** The sender id from the app's settings, else the project number inside the app id "1:NUMBER:android:HASH". */
    public static String getDefaultSenderId(FirebaseApp app) {
        String senderId = app.getGcmSenderId();
        if (senderId != null) {
            return senderId;
        }
        String applicationId = app.getApplicationId();
        if (!applicationId.startsWith("1:")) {
            return applicationId;
        }
        String[] parts = applicationId.split(":");
        return parts.length >= 2 && !parts[1].isEmpty() ? parts[1] : null;
    }

    public String getAppVersion() {
        try {
            return Integer.toString(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
