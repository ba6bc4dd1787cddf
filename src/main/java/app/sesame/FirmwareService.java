package app.sesame;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the Nordic DFU upload of new Sesame firmware; its progress notification opens the firmware
 * upgrade screen.
 */
public class FirmwareService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FirmwareUpgradeActivity.class;
    }
}
