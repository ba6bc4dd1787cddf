/*
 * On dialog dismissal, opens LandingActivity for the fragment's device by its id, or the plain
 * landing screen when the fragment has no device.
 */
package app.sesame;

import android.content.DialogInterface;

import co.elvotor.sesame.home.LandingActivity;

final class DeviceInfoDismissListener implements DialogInterface.OnDismissListener {
    private DeviceInfoFragment fragment;

    DeviceInfoDismissListener(DeviceInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if(this.fragment.device != null) {
            LandingActivity.startForDevice(this.fragment.getActivity(), this.fragment.device.deviceId);
        } else {
            LandingActivity.startLanding(this.fragment.getActivity());
        }

    }
}
