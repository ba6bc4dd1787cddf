/*
 * Wraps one preferences lookup as a Callable, so reading a string flag can be passed to code that
 * runs callables; the call returns the stored string, or the given default when the key is absent.
 */
package app.sesame;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

/**
 * Reads a string flag from preferences.
 */
final class StringFlagCallable implements Callable<String> {
    private final SharedPreferences preferences;
    private final String key;
    private final String defaultValue;

    StringFlagCallable(SharedPreferences preferences, String key, String defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String call() {
        // The default is used only when the key is missing; a key holding a non-string value makes
        // getString throw ClassCastException.
        return this.preferences.getString(this.key, this.defaultValue);
    }
}
