/*
 * Builds typefaces on API 26 and later, either from a font file that a content provider serves or
 * from a font resource; each failure that is caught here gives null instead of an exception.
 */
package app.sesame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.FontsContractCompat.FontInfo;

import java.io.IOException;

/**
 * Typeface provider for API 26 and later: fonts are built by the platform's Typeface.Builder from
 * the file descriptor, and font resources come from Resources.getFont.
 */
class OreoTypefaceProvider extends TypefaceCompatBaseImpl {
    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts, int style) {
        // An empty list leaves nothing to choose from, so null comes back before any descriptor is
        // opened.
        if (fonts.length < 1) {
            return null;
        }
        FontInfo best = selectBestFontInfo(fonts, style);
        // The descriptor is opened read-only and closed when the block exits, after the builder
        // has used it; an IOException while opening or closing gives null.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(best.getUri(), "r", cancellationSignal)) {
            if (descriptor == null) {
                return null;
            }
            return new Typeface.Builder(descriptor.getFileDescriptor())
                    .setWeight(best.getWeight())
                    .setItalic(best.isItalic())
                    .build();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Typeface createFromResourceFile(Context context, Resources resources, int id, String path, int style) {
        try {
            Typeface typeface = resources.getFont(id);
            return typeface != null ? Typeface.create(typeface, style) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
