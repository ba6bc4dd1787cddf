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

    /** The update ran to its end, done or failed (1540): the firmware screen goes on from there. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new Procedure.ProcedureEvent(1540));
    }
}
