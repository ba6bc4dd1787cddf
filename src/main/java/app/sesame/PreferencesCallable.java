/*
 * Opens the app-private "google_sdk_flags" preferences file each time call runs; as a Callable it
 * can be handed to an executor.
 */
package app.sesame;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

/**
 * Opens the preferences that hold the SDK flags.
 */
final class PreferencesCallable implements Callable<SharedPreferences> {
    private final Context context;

    PreferencesCallable(Context context) {
        this.context = context;
    }

    @Override
    public SharedPreferences call() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return this.context.getSharedPreferences("google_sdk_flags", Context.MODE_PRIVATE);
    }
}
