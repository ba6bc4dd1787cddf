/*
 * Builds Typeface objects for a requested style from font provider results, font family resource
 * entries or single resource fonts. Candidate lists are narrowed by pickBestFont, which scores
 * each font's weight and italic flag against the style. The chosen font's bytes are copied into a
 * temporary file that Typeface.createFromFile reads and that is deleted afterwards. Copy and load
 * failures return null instead of throwing.
 */
package app.sesame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.support.v4.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import android.support.v4.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import android.support.v4.graphics.TypefaceCompatUtil;
import android.support.v4.provider.FontsContractCompat.FontInfo;

import app.sesame.TypefaceFactory.TypefaceProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class TypefaceCompatBaseImpl implements TypefaceProvider {
    // Weight distance counts double, a mismatching italic flag adds one; the lowest score wins.
    private static <T> T pickBestFont(T[] fonts, int style, FontScorer<T> scorer) {
        // Style bit 1 asks for weight 700, otherwise 400; bit 2 asks for italic.
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean targetItalic = (style & 2) != 0;
        T best = null;
        int bestScore = Integer.MAX_VALUE;
        for (T font : fonts) {
            // For a bold upright request (700, not italic), a 400 italic font scores 300*2+1 = 601
            // and a 600 upright font 200, so the latter wins.
            int score = (Math.abs(scorer.getWeight(font) - targetWeight) * 2) + (scorer.isItalic(font) == targetItalic ? 0 : 1);
            // The strict comparison keeps the earlier font on a tie; an empty array returns null.
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    protected FontInfo selectBestFontInfo(FontInfo[] fonts, int style) {
        return pickBestFont(fonts, style, new FontScorer<FontInfo>() {
            @Override
            public int getWeight(FontInfo info) {
                return info.getWeight();
            }

            @Override
            public boolean isItalic(FontInfo info) {
                return info.isItalic();
            }
        });
    }

    protected Typeface createTypefaceFromStream(Context context, InputStream inputStream) {
        // createFromFile needs a path, so the stream is first copied to a temporary file that the
        // finally block always deletes, even after a successful load.
        File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (TypefaceCompatUtil.copyToFile(file, inputStream)) {
                Typeface createFromFile = Typeface.createFromFile(file.getPath());
                return createFromFile;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontInfo[] fonts, int style) {
        InputStream is = null;
        // An empty list yields null before any stream is opened.
        if (fonts.length <= 0) {
            return null;
        }
        FontInfo fontInfo = selectBestFontInfo(fonts, style);
        try {
            is = context.getContentResolver().openInputStream(fontInfo.getUri());
            Typeface createTypefaceFromStream = createTypefaceFromStream(context, is);
            return createTypefaceFromStream;
        } catch (IOException e) {
            return null;
        } finally {
            TypefaceCompatUtil.closeQuietly(is);
        }
    }

    private FontFileResourceEntry selectBestFamilyFont(FontFamilyFilesResourceEntry family, int style) {
        return pickBestFont(family.getEntries(), style, new FontScorer<FontFileResourceEntry>() {
            @Override
            public int getWeight(FontFileResourceEntry info) {
                return info.getWeight();
            }

            @Override
            public boolean isItalic(FontFileResourceEntry info) {
                return info.isItalic();
            }
        });
    }

    @Override
    public Typeface createFromFontFamily(Context context, FontFamilyFilesResourceEntry family, Resources resources, int style) {
        FontFileResourceEntry entry = selectBestFamilyFont(family, style);
        // Null only when the family has no entries.
        if (entry == null) {
            return null;
        }
        return TypefaceFactory.createFromResource(context, resources, entry.getResourceId(), entry.getFileName(), style);
    }

    @Override
    public Typeface createFromResourceFile(Context context, Resources resources, int id, String path, int style) {
        // Same temporary-file route as createTypefaceFromStream, but the bytes come from the
        // resource id.
        File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (TypefaceCompatUtil.copyToFile(file, resources, id)) {
                Typeface createFromFile = Typeface.createFromFile(file.getPath());
                return createFromFile;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Lets pickBestFont read weight and italic from different font record types.
     */
    interface FontScorer<T> {
        boolean isItalic(T font);

        int getWeight(T font);
    }
}
