/*
 * Shows the activity's progress view by posting its showRunnable to that view.
 */
package app.sesame;

final class ProgressShowTask implements Runnable
{
    private GuestInviteActivity activity;

    ProgressShowTask(GuestInviteActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.progressDialog.post(activity.progressDialog.showRunnable);
    }
}
