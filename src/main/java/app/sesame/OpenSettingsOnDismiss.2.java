package app.sesame;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's system settings page so the user can grant a permission they denied
 * permanently.
 */
final class OpenSettingsOnDismiss implements DialogInterface.OnDismissListener
{
    private GuestInviteActivity activity;

    OpenSettingsOnDismiss(GuestInviteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The settings page is started with REQUEST_PERMISSION. onActivityResult ignores that
        // code.
        activity.startActivityForResult(intent, activity.REQUEST_PERMISSION);
    }
}
