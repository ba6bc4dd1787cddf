/*
 * Runs when AngleLockFragment's disconnect dialog is dismissed. It closes the hosting activity and
 * then opens the landing screen, using that activity as the context.
 */
package app.sesame;

import android.content.DialogInterface;

import co.elvotor.sesame.home.LandingActivity;

final class AngleLockDismissListener implements DialogInterface.OnDismissListener
{
    private AngleLockFragment fragment;
    
    AngleLockDismissListener(final AngleLockFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        this.fragment.getActivity().finish();
        LandingActivity.startLanding(this.fragment.getActivity());
    }
}
