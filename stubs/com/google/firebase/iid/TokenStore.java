// Stand-in for Firebase's instance-id token store (not served in a usable version on Maven Central):
// tokens kept in shared preferences, keyed by subtype, sender id and scope.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

public final class TokenStore {
    private final SharedPreferences preferences;

    TokenStore(Context context) {
        this.preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    private static String key(String subtype, String senderId, String scope) {
        return subtype + "|T|" + senderId + "|" + scope;
    }

    public synchronized TokenInfo getToken(String subtype, String senderId, String scope) {
        String key = key(subtype, senderId, scope);
        String token = this.preferences.getString(key, null);
        if (token == null) {
            return null;
        }
        return new TokenInfo(token, this.preferences.getString(key + "|v", ""), this.preferences.getLong(key + "|t", 0L));
    }

    synchronized void saveToken(String subtype, String senderId, String scope, String token, String appVersion) {
        String key = key(subtype, senderId, scope);
        this.preferences.edit()
                .putString(key, token)
                .putString(key + "|v", appVersion)
                .putLong(key + "|t", System.currentTimeMillis())
                .apply();
    }
}
