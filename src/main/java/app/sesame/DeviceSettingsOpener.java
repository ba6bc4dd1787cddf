package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Opens the phone's Bluetooth settings, where the named lock can be unpaired, for a lock that
 * another phone holds connected.
 */
public final class DeviceSettingsOpener {
    private DeviceSettingsOpener() {
    }

    public static void open(Activity activity, String deviceName) {
        Toast.makeText(activity, activity.getString(R.string.forget_device_in_settings, deviceName),
                Toast.LENGTH_LONG).show();
        activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }
}
