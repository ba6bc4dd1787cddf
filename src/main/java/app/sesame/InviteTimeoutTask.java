/*
 * Scheduled by GuestInviteActivity after an invite starts. It hides the progress view and, when
 * the activity's device exists but is still not ready, shows a connection-failure dialog with a
 * FinishOnDismiss listener.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.DialogInterface;

final class InviteTimeoutTask implements Runnable
{
    private GuestInviteActivity activity;

    InviteTimeoutTask(GuestInviteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.progressDialog.post(activity.progressDialog.hideRunnable);

        if (activity.device != null && !activity.device.isAnyReady())
        {
            String title = activity.getString(R.string.device_connection_failed_title);
            String message = activity.getString(R.string.device_connection_failed_message);
            DialogInterface.OnDismissListener finishOnDismiss = new FinishOnDismiss(activity);

            DialogFactory.showDialog(activity, title, message,
                    activity.getString(R.string.alert_ok_button), null, finishOnDismiss);
        }
    }
}
