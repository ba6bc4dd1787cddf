/*
 * Declares a callback that receives an activity's result as request code, result code and returned
 * intent. It also nests a plain holder of authentication and display values that callers fill
 * field by field or all at once.
 */
package app.sesame;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * The fields are public and mutable, and nothing checks them. The no-argument constructor
     * leaves every string null and version at 0.
     */
    final class AuthInfo {
        public String title;
        public String subtitle;
        public String url;
        public String token;
        public String userId;
        public String deviceId;
        public String nickname;
        public String locale;
        public int version;
        public String description;

        public AuthInfo() {}

        public AuthInfo(String title, String subtitle, String url, String token, String userId,
                        String deviceId, String nickname, String locale, int version, String description) {
            this.title = title;
            this.subtitle = subtitle;
            this.url = url;
            this.token = token;
            this.userId = userId;
            this.deviceId = deviceId;
            this.nickname = nickname;
            this.locale = locale;
            this.version = version;
            this.description = description;
        }
    }
}
