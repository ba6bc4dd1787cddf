/*
 * Applies gravity through android.view.Gravity, using the overloads that take layout direction on
 * API 17 and later and the older ones before that.
 */
package app.sesame;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;

public final class GravityCompat {
    public static void apply(int gravity, int width, int height, Rect container, Rect outRect, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 17) {
            Gravity.apply(gravity, width, height, container, outRect, layoutDirection);
        } else {
            // Before API 17 the layoutDirection argument is unused.
            Gravity.apply(gravity, width, height, container, outRect);
        }
    }

    /**
     * Before API 17, direction is ignored and only the relative flag is cleared, so START keeps
     * its LEFT bits and acts as LEFT, and END acts as RIGHT.
     */
    public static int toAbsoluteGravity(int gravity, int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Gravity.getAbsoluteGravity(gravity, layoutDirection);
        }
        // Clear the relative layout direction flag
        return ~0x800000 & gravity;
    }
}
