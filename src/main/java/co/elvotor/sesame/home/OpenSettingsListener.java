/*
 * Opens the system app-details settings page for this package when its dialog is dismissed, using
 * request code 638, so LaunchingActivity.onActivityResult can recheck the location permission when
 * the user comes back.
 */
package co.elvotor.sesame.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenSettingsListener implements DialogInterface.OnDismissListener {

    private LaunchingActivity activity;

    OpenSettingsListener(LaunchingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, 0x0000027E);
    }
}
