/*
 * Dismiss listener that finishes the GatewayUnlinkActivity it was built with, whichever way the
 * dialog closes.
 */
package app.sesame;

import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private GatewayUnlinkActivity activity;

    FinishOnDismissListener(GatewayUnlinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.finish();
    }
}
