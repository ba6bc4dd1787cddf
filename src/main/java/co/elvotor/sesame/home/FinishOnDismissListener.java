/*
 * Dismiss listener that finishes the LaunchingActivity it holds, so the screen closes once an
 * error or permission dialog is dismissed.
 */
package co.elvotor.sesame.home;

import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {

    private LaunchingActivity activity;

    FinishOnDismissListener(LaunchingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        activity.finish();
    }
}
