/*
 * Handles taps on the lock knob. Depending on the device's state, it offers removal of the device
 * or sends a lock or unlock command through SesameManager. The decision runs while holding the
 * fragment's sesame object as a monitor, the same one LockCtrlFragment.updateKnobByLockState
 * holds, so a tap and a state-driven clickability change do not interleave. After a command is
 * sent, the knob stays unclickable until the fragment re-enables it from a later lock state or a
 * successful connect event.
 */
package app.sesame;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

final class KnobClickListener implements View.OnClickListener {
    private LockCtrlFragment fragment;

    KnobClickListener(LockCtrlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Nothing happens while the fragment has no device, for example when onResume found
        // neither an argument id nor a last used id.
        if (fragment.sesame != null) {
            synchronized (fragment.sesame) {
                // A locked, registered device with permission 0 gets the removal dialog, and no
                // command is sent on this path.
                if (fragment.sesame.isLocked() && fragment.sesame.isRegistered() && fragment.sesame.getSesameData().getPermission() == 0) {
                    fragment.showRemoveDialog();
                } else if (fragment.sesame.isAnyReady()) {
                    SesameDevice2 sesame;

                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    String deviceId = fragment.sesame.deviceId;
                    if (DeviceRegistry.instance == null) {
                        DeviceRegistry.instance = new DeviceRegistry();
                    }
                    // The registry is asked again by id, so the direction below follows the
                    // registry's current object for that id.
                    sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
                    // The direction comes from isLocked on the registry copy, while the reason
                    // code uses isLocked on the fragment's copy.
                    boolean isUnlockAction = sesame.isLocked() ? true : false;
                    // With flagBit5 clear, no command is sent and the knob is only made clickable
                    // again.
                    if (!fragment.sesame.flagBit5) {
                        if (!fragment.knobView.isClickable()) {
                            fragment.knobView.setClickable(true);
                        }
                    } else {
                        Vibrator vibrator = (Vibrator) fragment.getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(250L);
                        }

                        // Disabling the knob blocks repeat taps while the command is in flight.
                        if (fragment.knobView.isClickable()) {
                            fragment.knobView.setClickable(false);
                        }

                        // reason code sent along with the command
                        int reasonCode;
                        if (fragment.sesame.isLocked()) {
                            reasonCode = 1;
                        } else {
                            reasonCode = 5;
                        }

                        // A locked device is unlocked and an unlocked one is locked. For example,
                        // a device locked in both copies sends unlockSesame with reason code 1.
                        if (isUnlockAction) {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.unlockSesame(fragment.sesame.deviceId, reasonCode);
                        } else {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.lockSesame(fragment.sesame.deviceId, reasonCode);
                        }
                    }
                }
            }
        }
    }
}
