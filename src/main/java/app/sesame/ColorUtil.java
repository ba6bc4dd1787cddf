/*
 * Static helpers, never instantiated, that read colour and drawable resources through
 * ContextCompat.
 */
package app.sesame;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Reads colours and drawables from resources on every API level.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Returns the same value as getColor.
     */
    public static int resolveColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }
}
