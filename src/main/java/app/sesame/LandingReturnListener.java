/*
 * Dismiss listener that opens the landing screen through LandingActivity.startLanding, using the
 * settings activity it was built with as the context.
 */
package app.sesame;

import android.content.DialogInterface;

import co.elvotor.sesame.home.LandingActivity;

final class LandingReturnListener implements DialogInterface.OnDismissListener {
    private GatewaySettingsActivity activity;

    LandingReturnListener(GatewaySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        LandingActivity.startLanding(this.activity);
    }
}
