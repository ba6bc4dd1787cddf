/*
 * Reads a long flag from SharedPreferences through FlagTasks and falls back to the given default
 * whenever the read throws.
 */
package app.sesame;

import android.content.SharedPreferences;
import android.util.Log;

public final class LongFlagReader extends FlagReader<Long>
{
    public static Long getFlag(final SharedPreferences sharedPreferences, final String key, final Long n) {
        try {
            return FlagTasks.run(new LongFlagCallable(sharedPreferences, key, n));
        }
        catch (Exception ex) {
            // A null message becomes "null" here, so the shorter log text is used only for an
            // empty message.
            final String value = String.valueOf(ex.getMessage());
            Log.w("FlagDataUtils", (value.length() != 0) ? "Flag value not available, returning default: ".concat(value) : new String("Flag value not available, returning default: "));
            return n;
        }
    }
}
