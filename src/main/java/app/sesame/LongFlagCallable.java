/*
 * Wraps one preferences lookup as a Callable so it can be run later or elsewhere. call returns the
 * stored long for the key, or the default given at construction when the key is absent.
 */
package app.sesame;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

/**
 * Reads a long flag from preferences.
 */
final class LongFlagCallable implements Callable<Long> {
    private final SharedPreferences preferences;
    private final String key;
    private final Long defaultValue;

    LongFlagCallable(SharedPreferences preferences, String key, Long defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public Long call() {
        // defaultValue is unboxed to long here, so it must not be null.
        return this.preferences.getLong(this.key, this.defaultValue);
    }
}
