/*
 * Dismiss listener for the dialog shown after a successful 1297 event in GatewaySettingsActivity;
 * it opens the landing screen through LandingActivity.startLanding.
 */
package app.sesame;

import android.content.DialogInterface;

import co.elvotor.sesame.home.LandingActivity;

final class ReturnAfterAlertListener implements DialogInterface.OnDismissListener {
    private GatewaySettingsActivity activity;

    ReturnAfterAlertListener(GatewaySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        LandingActivity.startLanding(this.activity);
    }
}
