/*
 * Opens this app's details page in system settings when a dialog is dismissed, started for a
 * result from whichever of the fragment or GuestInviteActivity was given to the constructor.
 */
package app.sesame;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class OpenSettingsOnDismiss implements DialogInterface.OnDismissListener {
  private AutoUnlockMapFragment host;
  private GuestInviteActivity activity;

  OpenSettingsOnDismiss(AutoUnlockMapFragment autoUnlockMapFragment) {
    host = autoUnlockMapFragment;
  }

  OpenSettingsOnDismiss(GuestInviteActivity activity) {
    this.activity = activity;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    if (host != null) {
      // The package URI selects this app's page; the fragment starts it with request code 638, the
      // activity with its own REQUEST_PERMISSION code.
      Uri uri = Uri.fromParts("package", host.getActivity().getPackageName(), null);
      intent.setData(uri);
      host.startActivityForResult(intent, 638);
    } else {
      Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
      intent.setData(uri);
      activity.startActivityForResult(intent, activity.REQUEST_PERMISSION);
    }
  }
}
