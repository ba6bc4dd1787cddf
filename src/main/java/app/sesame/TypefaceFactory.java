package app.sesame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

public class TypefaceFactory {
    private static TypefaceProvider implementation;
    private static final TypefaceLruCache<String, Typeface> typefaceCache;

    interface TypefaceProvider {
        Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontFamilyLoader.FontInfo[] fontInfoArr, int style);
        Typeface createFromFontFamily(Context context, FontRequests.FontFamily fontFamily, Resources resources, int i);
        Typeface createFromResourceFile(Context context, Resources resources, int i, String str, int i2);
    }

    public static Typeface getCachedTypeface(Resources resources, int i, int i2) {
        return typefaceCache.get(createCacheKey(resources, i, i2));
    }

    private static String createCacheKey(Resources resources, int id, int style) {
        return new StringBuilder().append(resources.getResourcePackageName(id)).append("-").append(id).append("-").append(style).toString();
    }

    public static Typeface createFromRequest(Context context, FontRequests.Request request, Resources resources, int i, int i2, FontCallback.ResultCallback resultCallback, Handler handler, boolean synchronous) {
        Typeface defaultTypeface;
        if (request instanceof FontRequests.ProviderRequest) {
            FontRequests.ProviderRequest providerRequest = (FontRequests.ProviderRequest)request;
            boolean isBlocking = synchronous ? providerRequest.getFetchStrategy() == 0 : resultCallback == null;
            int timeout = synchronous ? providerRequest.getTimeout() : -1;
            defaultTypeface = FontFamilyLoader.loadTypeface(context, providerRequest.getRequest(), resultCallback, handler, isBlocking, timeout, i2);
        } else {
            defaultTypeface = implementation.createFromFontFamily(context, (FontRequests.FontFamily) request, resources, i2);
            if (resultCallback != null) {
                if (defaultTypeface != null) {
                    resultCallback.callbackSuccessAsync(defaultTypeface, handler);
                } else {
                    resultCallback.callbackFailAsync(-3, handler);
                }
            }
        }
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

    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontFamilyLoader.FontInfo[] fontInfoArr, int i) {
        return implementation.createFromFontInfo(context, cancellationSignal, fontInfoArr, i);
    }

    static {
        if (Build.VERSION.SDK_INT >= 26) {
            implementation = new OreoTypefaceProvider();
        } else if (Build.VERSION.SDK_INT < 24 || !PostNTypefaceProvider.isSupported()) {
            if (Build.VERSION.SDK_INT >= 21) {
                implementation = new LollipopTypefaceProvider();
            } else {
                implementation = new BaseTypefaceProvider();
            }
        } else {
            implementation = new PostNTypefaceProvider();
        }
        typefaceCache = new TypefaceLruCache<>(16);
    }
}
