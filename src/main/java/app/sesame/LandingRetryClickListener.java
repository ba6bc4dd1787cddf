/*
 * Dialog click handler that opens the landing screen from whichever activity is current at click
 * time; SesameApplication passes it for successful 1312 results.
 */
package app.sesame;

import android.content.DialogInterface;

import co.elvotor.sesame.home.LandingActivity;

final class LandingRetryClickListener implements DialogInterface.OnClickListener {
    private SesameApplication owner;

    LandingRetryClickListener(SesameApplication owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        LandingActivity.startLanding(owner.currentActivity);
    }
}
