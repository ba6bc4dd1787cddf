/*
 * Reads a boolean flag from the given SharedPreferences by running a FlagTask through
 * FlagTasks.run, and falls back to the supplied default whenever that throws.
 */
package app.sesame;

import android.content.SharedPreferences;
import android.util.Log;

public final class BooleanFlagReader extends FlagReader<Boolean> {
    public static Boolean getFlagValue(SharedPreferences sharedPreferences, String str, Boolean bool) {
        try {
            return (Boolean) FlagTasks.run(new FlagTask(sharedPreferences, str, bool));
        } catch (Exception e) {
            String flag = "Flag value not available, returning default: ";
            String valueOf = String.valueOf(e.getMessage());
            // A null exception message becomes the four-letter text "null" through String.valueOf,
            // so only an empty message logs the bare prefix.
            Log.w("FlagDataUtils", valueOf.length() != 0 ? flag.concat(valueOf) : new String(flag));
            return bool;
        }
    }
}
