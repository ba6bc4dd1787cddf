/*
 * Applies the auto-lock interval picked on the wheel. It maps the index to a SnoozeDuration,
 * closes the wheel dialog, then, inside SesameApplication.unlockDevice, asks SesameManager to set
 * the interval. A false result or an unknown index ends with an alert. On success the overlay
 * stays up until an event or the 10-second timer hides it.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.content.DialogInterface;

final class WheelSelectListener implements WheelView.OnWheelSelectListener,
        DialogInterface.OnDismissListener {

    // region: Global Fields

    private final SesameSettingFragment fragment;

    // endregion


    // region: Constructor

    WheelSelectListener(SesameSettingFragment fragment) {

        this.fragment = fragment;
    }

    // endregion


    // region: Overrides

    @Override
    public void onWheelSelected(int item) {

        // item is the wheel index and is mapped by ordinal. An index with no duration gives null,
        // which skips the call and counts as a failure.
        SnoozeDuration duration = SnoozeDuration.fromOrdinal(item);

        Logger.verbose("SesameSettingFragment", "wheel onSelected: " + duration);

        if (fragment.dialog != null) {
            // Dismissing fires the dialog's own dismiss listener, which sets fragment.dialog back
            // to null.
            fragment.dialog.dismiss();
        }

        SesameApplication app = (SesameApplication) fragment.getActivity().getApplication();

        app.unlockDevice(fragment.sesame, new CancellableTask() {
            @Override
            public void markDone() {

                boolean result = false;

                if (duration != null) {

                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }

                    // The byte cast keeps only the low 8 bits of seconds, so values 0 to 127 pass
                    // unchanged; 300 would be sent as 44.
                    result = SesameManager.setSesameAutoLockInterval(fragment.sesame.deviceId, (byte) duration.seconds);
                }

                if (result) {

                    fragment.showMessage(fragment.getString(2131690182), true);

                } else {

                    Context ctx = fragment.getActivity();
                    DialogFactory.showAlert(ctx, fragment.getString(R.string.dialog_toggle_auto_lock_failed_title), fragment.getString(R.string.dialog_toggle_auto_lock_failed_msg), ctx.getString(R.string.button_ok), null, null);

                    if (fragment.loadingView != null) {
                        fragment.loadingView.post(fragment.loadingView.hideRunnable);
                    }
                }
            }

            @Override
            public void onRun() {
                fragment.showMessage(fragment.getString(2131690182), true);
            }

            @Override
            public void onAbort() {
                if (fragment.loadingView != null) {
                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }
            }
        }, this, true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // After the unlock's dialog closes, this shows the device's real auto-lock state and
        // interval, whatever was picked.
        fragment.updateAutoConnectSwitch();
        fragment.updateCountdown();
    }

    // endregion
}
