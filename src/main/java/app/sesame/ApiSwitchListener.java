/*
 * Reacts to the API switch by running the enable or disable step inside
 * SesameApplication.unlockDevice for the fragment's device. The task callbacks drive the
 * fragment's loading overlay: onRun shows a progress message and onAbort hides it. markDone either
 * rolls the switch back when there is no network, or asks SesameManager to add or remove the IFTTT
 * link for the device id. When a dialog registered through this listener closes, the switch goes
 * back to the stored value through updateApiSwitch.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;

final class ApiSwitchListener
        implements CompoundButton.OnCheckedChangeListener,
                   DialogInterface.OnDismissListener {

    // region: Global Fields

    private final SesameSettingFragment fragment;

    // endregion


    // region: Constructor

    ApiSwitchListener(SesameSettingFragment fragment) {

        this.fragment = fragment;
    }

    // endregion


    // region: Overrides

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        SesameApplication app = (SesameApplication) fragment.getActivity().getApplication();

        app.unlockDevice(fragment.sesame, new CancellableTask() {

            @Override
            public void markDone() {

                // The switch is read again here instead of using isChecked, so the value acted on
                // is the one showing when the unlock task finishes.
                boolean apiEnabled = fragment.apiSwitch.isChecked();

                Context context = fragment.getActivity();

                if (!NetUtilities.isNetworkAvailable(context)) {
                    DialogFactory.showAlert(context, context.getString(R.string.dialog_title_warning), context.getString(R.string.dialog_msg_network_required), context.getString(R.string.button_ok), null, null);

                    if (fragment.loadingView != null) {
                        fragment.loadingView.post(fragment.loadingView.hideRunnable);
                    }

                    // Without a network the change is dropped. updateApiSwitch puts the switch
                    // back to the saved isApiEnabled value with its listener detached, so this
                    // does not re-enter onCheckedChanged.
                    fragment.updateApiSwitch();

                } else {

                    // Passing true arms the 10-second timer in showMessage. The timer hides the
                    // overlay, and offers a retry if the device is still absent or not ready.
                    fragment.showMessage(fragment.getString(R.string.waiting), true);

                    if (apiEnabled) {
                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }
                        SesameManager.addIFTTT(fragment.deviceId);

                    } else {
                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }
                        SesameManager.removeIFTTT(fragment.deviceId);
                    }
                }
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
     * Throws away any switch position that was not confirmed by re-reading the stored API state.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        fragment.updateApiSwitch();
    }

    // endregion
}
