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
     * The email becomes the member's user id, and the one the launch screen logs in online with
     * after a sign-in with Facebook or Google ("last_Oauth_USER_ID").
     */
    public static void saveEmail(String email) {
        MemberPreference.setUserId(email);
        preferences.edit().putString("last_Oauth_USER_ID", email).apply();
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
