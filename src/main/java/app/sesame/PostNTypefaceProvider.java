package app.sesame;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Typeface provider for API 24 and 25, used where the platform's font family class can take fonts
 * by weight and style; fonts are read as on API 21.
 */
class PostNTypefaceProvider extends LollipopTypefaceProvider {
    static boolean isSupported() {
        try {
            Class<?> fontFamily = Class.forName("android.graphics.FontFamily");
            fontFamily.getMethod("addFontWeightStyle", ByteBuffer.class, int.class, List.class, int.class, boolean.class);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return false;
        }
    }
}
