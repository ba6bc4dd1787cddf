/*
 * Writes each change of the auto-bluetooth switch straight into the auto_bluetooth_enabled
 * preference, which the fragment reads, defaulting to true, to set the switch's starting state.
 */
package app.sesame;

import android.widget.CompoundButton;

final class AutoBluetoothListener implements CompoundButton.OnCheckedChangeListener {

    private AccountSettingFragment fragment;

    AutoBluetoothListener(AccountSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MemberPreference.getInstance().edit().putBoolean("auto_bluetooth_enabled", isChecked).apply();
    }

}
