/*
 * Handles taps on the firmware-update row. For a present device with permission 0, it checks lock
 * access, then runs SesameApplication.unlockDevice. When the task completes, it hides the overlay
 * and opens FirmwareUpgradeActivity for the device. Taps with no device, or with any permission
 * other than 0, do nothing.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

final class UnlockClickListener implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    // region: Global Fields

    private final SesameSettingFragment fragment;

    // endregion


    // region: Constructor

    UnlockClickListener(SesameSettingFragment fragment) {

        this.fragment = fragment;
    }

    // endregion


    // region: Overrides

    public void onClick(View v) {

        if (fragment.sesame == null) {
            return;
        }

        boolean isOwner = (fragment.sesame.getSesameData().getPermission() == 0);

        if (!isOwner) {
            return;
        }

        Context context = fragment.getContext();

        // A locked device needs hasUnlockPermission; without it the user gets an alert and nothing
        // is started. An unlocked device skips this check.
        if (fragment.sesame.isLocked()) {

            if (!fragment.sesame.hasUnlockPermission()) {

                DialogFactory.showAlert(context, context.getString(R.string.dialog_title_toggle_auto_lock_failed), context.getString(R.string.sesame_locked), context.getString(R.string.button_ok), null, null);
                return;
            }
        }

        SesameApplication app = (SesameApplication) fragment.getActivity().getApplication();
        app.unlockDevice(fragment.sesame, new CancellableTask() {

            @Override
            public void markDone() {

                if (fragment.loadingView != null) {
                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }

                FirmwareUpgradeActivity.start(fragment, fragment.deviceId);
            }

            @Override
            public void onRun() {
                // Passing true arms the 10-second timer in showMessage, so the overlay is hidden
                // even if the unlock never reaches markDone or onAbort.
                fragment.showMessage(fragment.getString(R.string.controlling_device), true);
            }

            @Override
            public void onAbort() {
                if (fragment.loadingView != null) {
                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }
            }
        }, this, false);
    }

    /**
     * Dismissal needs no resync here, because this row changes no switch.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    // endregion
}
