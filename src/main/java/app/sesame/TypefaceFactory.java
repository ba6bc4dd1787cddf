/*
 * Creates Typefaces through a provider picked once by API level and caches them by resource.
 * createFromRequest fetches provider fonts through FontsContractCompat or builds file-based
 * families through the provider, and createFromResource loads single font files. Both store
 * non-null results under the same key that getCachedTypeface reads. createFromFontInfo passes
 * straight to the provider and is not cached.
 */
package app.sesame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.v4.content.res.FontResourcesParserCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.util.LruCache;

public class TypefaceFactory {
    private static TypefaceProvider implementation;
    /**
     * Holds at most 16 typefaces; older entries are evicted first.
     */
    private static final LruCache<String, Typeface> typefaceCache;

    interface TypefaceProvider {
        Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fontInfoArr, int style);
        Typeface createFromFontFamily(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry fontFamily, Resources resources, int i);
        Typeface createFromResourceFile(Context context, Resources resources, int i, String str, int i2);
    }

    public static Typeface getCachedTypeface(Resources resources, int i, int i2) {
        return typefaceCache.get(createCacheKey(resources, i, i2));
    }

    /**
     * The key joins package, id and style; package "app", id 2131230721 and style 1 give
     * "app-2131230721-1".
     */
    private static String createCacheKey(Resources resources, int id, int style) {
        return new StringBuilder().append(resources.getResourcePackageName(id)).append("-").append(id).append("-").append(style).toString();
    }

    public static Typeface createFromRequest(Context context, FontResourcesParserCompat.FamilyResourceEntry request, Resources resources, int i, int i2, ResourcesCompat.FontCallback resultCallback, Handler handler, boolean synchronous) {
        Typeface defaultTypeface;
        if (request instanceof FontResourcesParserCompat.ProviderResourceEntry) {
            FontResourcesParserCompat.ProviderResourceEntry providerRequest = (FontResourcesParserCompat.ProviderResourceEntry)request;
            // In synchronous mode blocking follows the provider's fetch strategy and its timeout;
            // otherwise it blocks only when no callback exists, with timeout -1.
            boolean isBlocking = synchronous ? providerRequest.getFetchStrategy() == 0 : resultCallback == null;
            int timeout = synchronous ? providerRequest.getTimeout() : -1;
            defaultTypeface = FontsContractCompat.getFontSync(context, providerRequest.getRequest(), resultCallback, handler, isBlocking, timeout, i2);
        } else {
            // File-based families are built immediately, and the callback, if any, is told
            // asynchronously whether creation succeeded.
            defaultTypeface = implementation.createFromFontFamily(context, (FontResourcesParserCompat.FontFamilyFilesResourceEntry) request, resources, i2);
            if (resultCallback != null) {
                if (defaultTypeface != null) {
                    resultCallback.callbackSuccessAsync(defaultTypeface, handler);
                } else {
                    resultCallback.callbackFailAsync(-3, handler);
                }
            }
        }
        // Null results are never cached, so a failed lookup is retried on the next request.
        if (defaultTypeface != null) {
            typefaceCache.put(createCacheKey(resources, i, i2), defaultTypeface);
        }
        return defaultTypeface;
    }

    public static Typeface createFromResource(Context context, Resources resources, int i, String str, int i2) {
        Typeface createFromResourceFile = implementation.createFromResourceFile(context, resources, i, str, i2);
        if (createFromResourceFile != null) {
            typefaceCache.put(createCacheKey(resources, i, i2), createFromResourceFile);
        }
        return createFromResourceFile;
    }

    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fontInfoArr, int i) {
        return implementation.createFromFontInfo(context, cancellationSignal, fontInfoArr, i);
    }

    static {
        // API 26 and above take the Oreo provider. API 24 and above use the post-N provider only
        // if it reports support, and otherwise fall through to the Lollipop provider; below API 21
        // the base one is used.
        if (Build.VERSION.SDK_INT >= 26) {
            implementation = new OreoTypefaceProvider();
        } else if (Build.VERSION.SDK_INT < 24 || !PostNTypefaceProvider.isSupported()) {
            if (Build.VERSION.SDK_INT >= 21) {
                implementation = new LollipopTypefaceProvider();
            } else {
                implementation = new TypefaceCompatBaseImpl();
            }
        } else {
            implementation = new PostNTypefaceProvider();
        }
        typefaceCache = new LruCache<>(16);
    }
}
