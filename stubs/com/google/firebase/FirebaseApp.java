// Stand-in for Firebase's com.google.firebase.FirebaseApp (not served in a usable version on Maven
// Central): the default app, set up from the app's google_app_id and gcm_defaultSenderId strings.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final String applicationId;
    private final String gcmSenderId;

    private FirebaseApp(Context applicationContext, String applicationId, String gcmSenderId) {
        this.applicationContext = applicationContext;
        this.applicationId = applicationId;
        this.gcmSenderId = gcmSenderId;
    }

    private static String readString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getResources().getString(id) : null;
    }

    /** Sets up the default app once; null when the resources name no app id. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (defaultApp != null) {
                return defaultApp;
            }
            Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            String applicationId = readString(applicationContext, "google_app_id");
            if (applicationId == null) {
                return null;
            }
            // Keeps only the app id and sender id, whereas the Firebase class also reads the API
            // key and other project settings into FirebaseOptions and starts its registered
            // components.
            defaultApp = new FirebaseApp(applicationContext, applicationId, readString(applicationContext, "gcm_defaultSenderId"));
            return defaultApp;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getGcmSenderId() {
        return this.gcmSenderId;
    }
}
