/*
 * When the permission dialog is dismissed, this opens the system details page for this app. The
 * page is addressed by a package URI built from the activity's package name and started for result
 * under request code 638.
 */
package app.sesame;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class PermissionSettingsListener implements DialogInterface.OnDismissListener {

    private AccountSettingFragment fragment;

    PermissionSettingsListener(AccountSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
        intent.setData(uri);
        fragment.startActivityForResult(intent, 638);
    }

}
