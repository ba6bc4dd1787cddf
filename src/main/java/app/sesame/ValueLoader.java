package app.sesame;

import android.content.Context;

/**
 * Loads one value for a context.
 */
public interface ValueLoader<T> {
    T load(Context context) throws Exception;
}
