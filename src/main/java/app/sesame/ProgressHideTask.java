/*
 * Hides the activity's progress view by posting its hideRunnable to that view.
 */
package app.sesame;

final class ProgressHideTask implements Runnable
{
    private GuestInviteActivity activity;

    ProgressHideTask(GuestInviteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.progressDialog.post(activity.progressDialog.hideRunnable);
    }
}
