/*
 * Reads a string flag from SharedPreferences through FlagTasks and returns the given default
 * whenever the read throws.
 */
package app.sesame;

import android.content.SharedPreferences;
import android.util.Log;

public final class StringFlagReader extends FlagReader<String>
{
    public static String getFlag(final SharedPreferences sharedPreferences, final String key, final String s) {
        try {
            return FlagTasks.run(new StringFlagCallable(sharedPreferences, key, s));
        }
        catch (Exception ex) {
            // A null message becomes "null", so the shorter log text appears only for an empty
            // message.
            final String value = String.valueOf(ex.getMessage());
            Log.w("FlagDataUtils", (value.length() != 0) ? "Flag value not available, returning default: ".concat(value) : new String("Flag value not available, returning default: "));
            return s;
        }
    }
}
