package app.sesame;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's system details screen, where a location permission that was refused for good
 * can be granted.
 */
final class OpenSettingsOnDismiss implements DialogInterface.OnDismissListener {
  private AutoUnlockMapFragment host;

  OpenSettingsOnDismiss(AutoUnlockMapFragment autoUnlockMapFragment) {
    host = autoUnlockMapFragment;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", host.getActivity().getPackageName(), null);
    intent.setData(uri);
    // The result code 638 is not handled in AutoUnlockMapFragment.
    host.startActivityForResult(intent, 638);
  }
}
