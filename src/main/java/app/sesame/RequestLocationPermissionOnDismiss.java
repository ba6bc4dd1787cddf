/*
 * Asks for fine and coarse location together when a dialog is dismissed, on M and later only,
 * using request code 394, which the fragment's onRequestPermissionsResult handles.
 */
package app.sesame;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

final class RequestLocationPermissionOnDismiss
    implements DialogInterface.OnDismissListener {
  private AutoUnlockMapFragment host;

  RequestLocationPermissionOnDismiss(AutoUnlockMapFragment autoUnlockMapFragment) {
    host = autoUnlockMapFragment;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      host.requestPermissions(new String[] {
                      Manifest.permission.ACCESS_FINE_LOCATION,
                      Manifest.permission.ACCESS_COARSE_LOCATION},
          394);
    }
  }
}
