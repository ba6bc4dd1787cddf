/*
 * Opens the system location settings screen when a dialog button is pressed, whichever button it
 * is, since `which` is never checked.
 */
package app.sesame;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system location settings from a dialog button.
 */
public final class LocationSettingsListener implements DialogInterface.OnClickListener {
    /**
     * The context that starts the settings activity is kept for the listener's lifetime.
     */
    private final Context context;

    public LocationSettingsListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
