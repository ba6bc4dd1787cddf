package app.sesame;

import android.content.SharedPreferences;

/**
 * The app's own settings (installation uuid, push endpoint, last signed-in email ...), kept in
 * the default shared preferences that SesameApplication sets at start.
 */
public final class AppPreference {
    public static SharedPreferences preferences;

    private AppPreference() {
    }

    /**
     * The email becomes the member's user id.
     */
    public static void saveEmail(String email) {
        MemberPreference.setUserId(email);
    }

    /**
     * The email is remembered as the last one signed in with a password.
     */
    public static void saveLastEmail(String email) {
        if (preferences == null) {
            throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        preferences.edit().putString("last_user_id", email).apply();
    }
}
