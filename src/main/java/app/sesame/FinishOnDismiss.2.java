package app.sesame;

import android.content.DialogInterface;

/**
 * Closes the activity when the dialog is dismissed, however it was dismissed.
 */
final class FinishOnDismiss implements DialogInterface.OnDismissListener
{
    private GuestInviteActivity activity;

    FinishOnDismiss(GuestInviteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        activity.finish();
    }
}
