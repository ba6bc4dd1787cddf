/*
 * Maps a Play services status to a dialog message and a button label, looking each text up by
 * resource name at runtime. Statuses 1, 2 and 3 have their own texts. Any other status gets a
 * generic message and the platform's OK label.
 */
package app.sesame;

import android.content.Context;

/**
 * The texts shown for a Play services status, taken from the string resources of that library
 * when the app has them; null otherwise.
 */
final class ErrorStrings {
    private ErrorStrings() {
    }

    private static String resource(Context context, String name) {
        // getIdentifier returns 0 when the app's package has no string of that name, and the
        // method then returns null instead of throwing. For example, an app without those
        // resources gets null for status 2.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getResources().getString(id) : null;
    }

    static String getMessage(Context context, int status) {
        switch (status) {
            case 1:
                return resource(context, "common_google_play_services_install_text");
            case 2:
                return resource(context, "common_google_play_services_update_text");
            case 3:
                return resource(context, "common_google_play_services_enable_text");
            default:
                return resource(context, "common_google_play_services_unknown_issue");
        }
    }

    static String getButtonText(Context context, int status) {
        switch (status) {
            case 1:
                return resource(context, "common_google_play_services_install_button");
            case 2:
                return resource(context, "common_google_play_services_update_button");
            case 3:
                return resource(context, "common_google_play_services_enable_button");
            default:
                // Only this fallback reads a framework string, so unlike the named lookups it
                // cannot come back null.
                return context.getResources().getString(android.R.string.ok);
        }
    }
}
