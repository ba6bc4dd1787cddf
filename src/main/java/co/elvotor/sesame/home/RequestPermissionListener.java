/*
 * Requests fine-location permission with code 394 when its dialog is dismissed on API 23 or later;
 * the answer arrives in LaunchingActivity.onRequestPermissionsResult. On older versions,
 * dismissing does nothing.
 */
package co.elvotor.sesame.home;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

final class RequestPermissionListener implements DialogInterface.OnDismissListener {

    private LaunchingActivity activity;

    RequestPermissionListener(LaunchingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0x0000018A);
        }
    }
}
