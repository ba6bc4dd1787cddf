// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served in a usable version on
// Maven Central). No Firebase server runs here: startSync issues this installation's token locally,
// from its instance id, keeps it in the token store and tells the app's INSTANCE_ID_EVENT service, as
// Firebase does. app, metadata and store carry the names the code reads.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    public static TokenStore store;

    public final FirebaseApp app;
    public final InstanceIdMetadata metadata;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
        this.metadata = new InstanceIdMetadata(app.getApplicationContext());
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
            store = new TokenStore(app.getApplicationContext());
        }
        return instance;
    }

    private String getId() {
        SharedPreferences preferences = this.app.getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String id = preferences.getString("|S|id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("|S|id", id).apply();
        }
        return id;
    }

    /** Issues a new token for the default sender, keeps it, and tells the app's INSTANCE_ID_EVENT service. */
    public void startSync() {
        String senderId = InstanceIdMetadata.getDefaultSenderId(this.app);
        String token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
        store.saveToken("", senderId, "*", token, this.metadata.getAppVersion());
        Context context = this.app.getApplicationContext();
        Intent event = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(event).setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }
    }
}
