// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (not served in a usable version on
// Maven Central): one push message, read from the extras of the intent that delivered it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;
    private Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return this.extras.getString("from");
    }

    /** The message's data payload: every extra that is not a reserved key. */
    public Map<String, String> getData() {
        if (this.data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : this.extras.keySet()) {
                Object value = this.extras.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            this.data = map;
        }
        return this.data;
    }

    /** The notification part, or null when the message carries none. */
    public Notification getNotification() {
        String title = this.extras.getString("gcm.notification.title");
        String body = this.extras.getString("gcm.notification.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return this.title;
        }

        public String getBody() {
            return this.body;
        }
    }
}
