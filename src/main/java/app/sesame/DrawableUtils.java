/*
 * Formats millisecond durations into compact strings such as +1d2h3m4s5ms, and calls
 * DrawableContainer's setConstantState by reflection. printDuration and printDurationOrDash both
 * go through printDurationInternal, which builds the text one number and unit at a time with
 * appendUnit. All of this writes into one static buffer, so printDurationInternal holds a static
 * lock. The reflection lookup runs once, and its result is cached in static fields.
 */
package app.sesame;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.util.Log;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class DrawableUtils {
    private Map<String, Integer> tokenIndexes = new HashMap<>();

    private static final Object LOCK = new Object();

    /**
     * Shared 24-char output buffer, touched only while LOCK is held.
     */
    private static char[] buffer = new char[24];

    private static boolean reflectionChecked;
    private static Method setConstantStateMethod;

    /**
     * Writes value as up to three digits followed by unit, and returns the next free position.
     * When always is false and value is 0, nothing is written. Once a hundreds digit is written
     * the tens digit is forced, so 105 with 'h' becomes 105h, not 15h.
     */
    private static int appendUnit(char[] buffer, int value, char unit, int pos, boolean always) {
        if (always || value > 0) {
            int oldPos = pos;
            if (value > 99) {
                int h = value / 100;
                buffer[pos] = (char) (h + 48);
                pos++;
                value -= h * 100;
            }
            if (value > 9 || oldPos != pos) {
                int h = value / 10;
                buffer[pos] = (char) (h + 48);
                pos++;
                value -= h * 10;
            }
            buffer[pos] = (char) (value + 48);
            pos++;
            buffer[pos] = unit;
            pos++;
        }
        return pos;
    }

    private static void printDurationInternal(long duration, PrintWriter writer) {
        synchronized (LOCK) {
            if (buffer.length < 0) {
                buffer = new char[0];
            }
            char[] c = buffer;
            int length;
            // Zero prints as a bare 0, with no sign and no unit.
            if (duration == 0) {
                c[0] = '0';
                length = 1;
            } else {
                int sign;
                if (duration > 0) {
                    sign = '+';
                } else {
                    sign = '-';
                    duration = -duration;
                }
                // ms keeps the sub-second remainder and dab the whole seconds, which are then
                // split into days, hours and minutes; 93784005 gives 1 day, 2 hours, 3 minutes, 4
                // seconds and 5 ms.
                int ms = (int) (duration % 1000);
                int dab = (int) Math.floor(duration / 1000);
                int days = 0;
                int hours = 0;
                int minutes = 0;
                if (dab > 86400) {
                    days = dab / 86400;
                    dab -= 86400 * days;
                }
                if (dab > 3600) {
                    hours = dab / 3600;
                    dab -= hours * 3600;
                }
                if (dab > 60) {
                    minutes = dab / 60;
                    dab -= minutes * 60;
                }
                int pos = 0;
                c[pos] = (char) sign;
                pos++;

                // Days appear only when non-zero. Each later unit is forced once anything follows
                // the sign (pos != 1), so 61000 ms prints +1m1s0ms, while 5 ms prints +5ms.
                pos = appendUnit(c, days, 'd', pos, false);
                pos = appendUnit(c, hours, 'h', pos, pos != 1);
                pos = appendUnit(c, minutes, 'm', pos, pos != 1);
                pos = appendUnit(c, dab, 's', pos, pos != 1);
                // The milliseconds use unit 'm', and the 's' appended next completes ms.
                pos = appendUnit(c, ms, 'm', pos, true);
                c[pos] = 's';
                pos++;
                length = pos;
            }
            writer.print(new String(c, 0, length));
        }
    }

    public static void printDuration(long duration, PrintWriter writer) {
        printDurationInternal(duration, writer);
    }

    public static void printDurationOrDash(long time, long now, PrintWriter writer) {
        // A time of 0 prints as two dashes; any other time prints its signed offset from now.
        if (time == 0) {
            writer.print("--");
        } else {
            printDurationInternal(time - now, writer);
        }
    }

    static boolean setConstantState(DrawableContainer drawable, Drawable.ConstantState state) {
        // The first call looks the method up and caches it. reflectionChecked stops later calls
        // from retrying, even when the lookup failed.
        if (!reflectionChecked) {
            try {
                Method method = DrawableContainer.class.getDeclaredMethod("setConstantState", DrawableContainer.DrawableContainerState.class);
                setConstantStateMethod = method;
                method.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e("DrawableUtils", "Could not fetch setConstantState(). Oh well.");
            }
            reflectionChecked = true;
        }
        Method method = setConstantStateMethod;
        // Returns false when the method was not found or the call threw, and true only after a
        // successful invoke.
        if (method != null) {
            try {
                method.invoke(drawable, state);
                return true;
            } catch (Exception e) {
                Log.e("DrawableUtils", "Could not invoke setConstantState(). Oh well.");
            }
        }
        return false;
    }
}
