/*
 * Click handler that finishes the fragment's activity and, when the fragment has a device, then
 * starts AngleLockActivity for that device's id; finish runs first in both cases.
 */
package app.sesame;

import android.view.View;

final class DeviceInfoBackListener implements View.OnClickListener {
    private DeviceInfoFragment fragment;

    DeviceInfoBackListener(DeviceInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.getActivity().finish();
        if (this.fragment.device == null) {
            return;
        }
        AngleLockActivity.start(this.fragment.getActivity(), this.fragment.device.deviceId);
    }
}
