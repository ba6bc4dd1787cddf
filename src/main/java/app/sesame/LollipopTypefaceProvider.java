/*
 * Builds a Typeface from the best-matching font among those offered. It opens the font's content
 * URI for reading and resolves the descriptor to a filesystem path through /proc/self/fd. When
 * that path is a readable regular file, the font is loaded from it directly; otherwise the
 * descriptor's bytes are streamed through the base class's createTypefaceFromStream. An empty font
 * array, a null descriptor or any IOException yields null.
 */
package app.sesame;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.FontsContractCompat.FontInfo;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Typeface provider for API 21 and later: a font given by a content URI is read straight from the
 * file behind its descriptor when that file is readable, else copied through a temp file.
 */
class LollipopTypefaceProvider extends TypefaceCompatBaseImpl {
    private static File getFile(ParcelFileDescriptor descriptor) {
        try {
            // The /proc/self/fd link names the file the descriptor points to. A failed readlink or
            // stat, or a target that is not a regular file, returns null, so the caller falls back
            // to streaming.
            String path = Os.readlink("/proc/self/fd/" + descriptor.getFd());
            if (OsConstants.S_ISREG(Os.stat(path).st_mode)) {
                return new File(path);
            }
            return null;
        } catch (ErrnoException e) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts, int style) {
        if (fonts.length < 1) {
            return null;
        }
        FontInfo best = selectBestFontInfo(fonts, style);
        // try-with-resources closes the descriptor on every path, including the early returns and
        // the IOException case.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(best.getUri(), "r", cancellationSignal)) {
            if (descriptor == null) {
                return null;
            }
            File file = getFile(descriptor);
            if (file != null && file.canRead()) {
                return Typeface.createFromFile(file);
            }
            try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                return createTypefaceFromStream(context, stream);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
