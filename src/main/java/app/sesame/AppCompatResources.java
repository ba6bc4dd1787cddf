/*
 * Resolves color state lists and drawables for a context. Below API 23, color lookups first check
 * a per-context cache, then inflate XML selectors against the context theme and cache the result
 * with the configuration it was built under. Plain colors and failed inflation fall back to
 * ContextCompat. All cache reads and writes hold one shared lock.
 */
package app.sesame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {
    /**
     * Weak keys let a context's entries be dropped once that context is collected; each value maps
     * resource ids to their cached list.
     */
    private static final WeakHashMap<Context, SparseArray<CachedColorStateList>> colorStateListCache = new WeakHashMap(0);
    private static final Object cacheLock = new Object();
    /**
     * One reusable TypedValue per thread, so isColorResource avoids allocating on each lookup
     * without sharing state across threads.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal();

    public static ColorStateList getColorStateList(Context context, int resId) {
        // From API 23 the framework call is used directly and the cache is never touched.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        ColorStateList csl = getCachedColorStateList(context, resId);
        if (csl != null) {
            return csl;
        }
        csl = inflateColorStateList(context, resId);
        if (csl != null) {
            addCachedColorStateList(context, resId, csl);
            return csl;
        }
        // Reached for plain color resources and for selectors whose inflation threw; neither
        // result is cached here.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int id) {
        return AppCompatDrawableManager.get().getDrawable(context, id);
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // Plain colors return null so the caller defers to ContextCompat and skips caching.
        if (isColorResource(context, resId)) {
            return null;
        }
        Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(resId);
        try {
            // Inflating with the context theme lets theme attributes inside the selector resolve;
            // any exception is logged and turned into null.
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<CachedColorStateList> entries = colorStateListCache.get(context);
            // A missing or empty map means nothing is cached for this context.
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            CachedColorStateList entry = entries.get(resId);
            if (entry != null) {
                // A hit is valid only under the configuration it was inflated for; on a mismatch
                // the stale entry is removed, so the next call re-inflates and re-caches.
                if (entry.configuration.equals(context.getResources().getConfiguration())) {
                    ColorStateList colorStateList = entry.colorStateList;
                    return colorStateList;
                }
                entries.remove(resId);
            }
            return null;
        }
    }

    private static void addCachedColorStateList(Context context, int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<CachedColorStateList> entries = colorStateListCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorStateListCache.put(context, entries);
            }
            // SparseArray.append falls back to put when the key is not above the current largest,
            // so an existing entry for the same id is replaced.
            entries.append(resId, new CachedColorStateList(colorStateList, context.getResources().getConfiguration()));
        }
    }

    // Plain color values (TypedValue types 28..31) are not XML selectors and are left to the framework.
    private static boolean isColorResource(Context context, int id) {
        Resources r = context.getResources();
        TypedValue value = obtainTypedValue();
        // Passing true follows references to the final value, so a color alias still reports its
        // color type.
        r.getValue(id, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    private static TypedValue obtainTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv != null) {
            return tv;
        }
        tv = new TypedValue();
        typedValueCache.set(tv);
        return tv;
    }

    static class CachedColorStateList {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CachedColorStateList(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
