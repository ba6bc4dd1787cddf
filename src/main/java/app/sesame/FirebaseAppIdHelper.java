package app.sesame;

import android.content.Context;
import android.text.TextUtils;

public final class FirebaseAppIdHelper {

    public static boolean shouldUseFirebaseAppId(Context context) {
        // if the user has opted in
        if (IoUtils.getBoolean(context, "com.crashlytics.useFirebaseAppId", false)) {
            return true;
        }

        // the user hasn't opted in so we will use the Firebase App Id (if available).
        final boolean hasFirebaseAppId = IoUtils.getResourceId(context, "google_app_id", "string")
                != 0;
        // Any app id from IdLookup, primary or fallback, counts as a default and wins over the
        // Firebase one.
        final boolean hasDefaultAppId =
                !TextUtils.isEmpty(new IdLookup().getAppId(context))
                        || !TextUtils.isEmpty(new IdLookup().getFallbackAppId(context));
        // True only when a google_app_id string resource exists and neither IdLookup id is set.
        return hasFirebaseAppId && !hasDefaultAppId;
    }
}
