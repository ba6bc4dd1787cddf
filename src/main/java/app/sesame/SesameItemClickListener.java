/*
 * Handles a tap on a device row by reading that position's device id from the fragment's
 * sesameIdList and fetching the device from DeviceRegistry.
 */
package app.sesame;

final class SesameItemClickListener extends RecyclerBase<AccountSettingFragment.SesameAdapter.SesameViewHolder>.ClickHolder {

    private AccountSettingFragment.SesameAdapter adapter;

    SesameItemClickListener(AccountSettingFragment.SesameAdapter adapter, int position) {
        adapter.super(position);
        this.adapter = adapter;
    }

    @Override
    public void onClick(int position) {
        AccountSettingFragment fragment = adapter.outer;
        String deviceId = fragment.sesameIdList.get(position);

        // makes sure the device manager exists before the lookup
        SesameManager.getInstance();

        SesameDevice2 device = (SesameDevice2) DeviceRegistry.getInstance().getDevice(deviceId);

        // A device with auto-unlock on has it turned off, saved and the list reloaded at once. A
        // device with auto-unlock off gets a confirmation dialog from DeviceDialogs instead.
        if (device.getSesameData().isAutoUnlockEnabled()) {
            device.getSesameData().disableAutoUnlock();
            device.getSesameData().save();
            fragment.reloadDeviceList();
            return;
        }

        DeviceDialogs.showConfirm(fragment, deviceId);
    }

}
