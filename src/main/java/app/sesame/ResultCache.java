package app.sesame;

import android.content.Context;

/**
 * Keeps the first value a loader gives, so later gets do not load again.
 */
public final class ResultCache<T> {
    private T value;

    public final synchronized T get(Context context, ValueLoader<T> loader) throws Exception {
        if (this.value == null) {
            this.value = loader.load(context);
        }
        return this.value;
    }
}
