/*
 * Dismiss listener for the sesame connect-fail dialog; closing it finishes the
 * GatewayUnlinkActivity, whose finish() reconnects the device.
 */
package app.sesame;

import android.content.DialogInterface;

final class ReconnectFailDismissListener implements DialogInterface.OnDismissListener {
    private GatewayUnlinkActivity activity;

    ReconnectFailDismissListener(GatewayUnlinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.finish();
    }
}
