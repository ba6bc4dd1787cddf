/*
 * Wraps one SharedPreferences boolean read as a Callable that returns the stored value for the key
 * or the given default.
 */
package app.sesame;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

/**
 * Reads a boolean flag from preferences.
 */
final class FlagTask implements Callable<Boolean> {
    private final SharedPreferences preferences;
    private final String key;
    private final Boolean defaultValue;

    FlagTask(SharedPreferences preferences, String key, Boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public Boolean call() {
        // The Boolean default is unboxed for getBoolean, so a null default throws
        // NullPointerException.
        return this.preferences.getBoolean(this.key, this.defaultValue);
    }
}
