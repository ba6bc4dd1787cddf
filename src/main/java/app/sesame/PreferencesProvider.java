/*
 * Lazily builds one SharedPreferences instance through FlagTasks and returns the cached instance
 * on every later call.
 */
package app.sesame;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesProvider
{
    private static SharedPreferences preferences;
    
    public static SharedPreferences getSharedPreferences(final Context context) throws Exception {
        SharedPreferences sharedPreferences;
        // The lock stops concurrent first calls from building it twice. If the task throws, the
        // field stays null and the next call tries again.
        synchronized (SharedPreferences.class) {
            if (PreferencesProvider.preferences == null) {
                PreferencesProvider.preferences = FlagTasks.run(new PreferencesCallable(context));
            }
            sharedPreferences = PreferencesProvider.preferences;
        }
        return sharedPreferences;
    }
    
    static {
        PreferencesProvider.preferences = null;
    }
}
