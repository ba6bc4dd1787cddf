/*
 * Handles a tap on the auto-lock row. After unlockDevice completes for the fragment's device, it
 * hides the overlay and opens the interval wheel dialog. When a dialog registered through this
 * listener closes, it resyncs the auto-lock switch.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.DialogInterface;
import android.view.View;

final class LockClickListener implements View.OnClickListener,
        DialogInterface.OnDismissListener {

    // region: Global Fields

    private final SesameSettingFragment fragment;

    // endregion


    // region: Constructor

    LockClickListener(SesameSettingFragment fragment) {

        this.fragment = fragment;
    }

    // endregion


    // region: Overrides

    @Override
    public void onClick(View view) {

        SesameApplication app = (SesameApplication) fragment.getActivity().getApplication();

        app.unlockDevice(fragment.sesame, new CancellableTask() {

            @Override
            public void markDone() {

                if (fragment.loadingView != null) {
                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }

                // The chosen interval is applied by WheelSelectListener, not here.
                fragment.showWheelDialog();
            }

            @Override
            public void onRun() {
                fragment.showMessage(fragment.getString(R.string.controlling_device), true);
            }

            @Override
            public void onAbort() {
                if (fragment.loadingView != null) {
                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }
            }
        }, this, true);
    }

    /**
     * updateAutoConnectSwitch sets lockSwitch from the device's ready and auto-lock state, which
     * undoes any change the user made that was never applied.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        fragment.updateAutoConnectSwitch();
    }

    // endregion
}
