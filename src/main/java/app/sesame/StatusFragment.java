/*
 * Shows a lock's battery, firmware version and lock state from the sesame field; refresh runs when
 * the view is built and on each procedure event delivered to this fragment, and does nothing until
 * sesame is set and the views exist.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The lock's status tab: battery level, firmware version and whether it is locked.
 */
public class StatusFragment extends Fragment {
    public String deviceId;
    public SesameDevice2 sesame;
    private TextView batteryView;
    private ProgressBar batteryBar;
    private TextView versionView;
    private TextView lockStateView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        batteryView = view.findViewById(R.id.status_battery);
        batteryBar = view.findViewById(R.id.status_battery_bar);
        versionView = view.findViewById(R.id.status_version);
        lockStateView = view.findViewById(R.id.status_lock_state);
        refresh();
        return view;
    }

    /** Shows the device's current values. */
    public void refresh() {
        // Returns early before onCreateView or without a device, so refresh can be called at any
        // time.
        if (sesame == null || batteryView == null) {
            return;
        }
        // Rounded to the nearest whole percent, so 57.5 shows as 58, and the same number drives
        // text and bar.
        int battery = (int) Math.round(sesame.getBatteryLevel());
        batteryView.setText(getString(R.string.status_battery_percent, battery));
        batteryBar.setProgress(battery);
        String version = sesame.getSesameData().getVersion();
        versionView.setText(version == null ? "" : version);
        lockStateView.setText(sesame.isLocked() ? R.string.status_locked : R.string.status_unlocked);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        // Any procedure event redraws everything, whatever its code or device.
        refresh();
    }
}
