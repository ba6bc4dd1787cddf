package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.sesame.stub.SesameLock;

import co.elvotor.sesame.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * C4: the owner updates the lock's firmware from the firmware screen. The app downloads the
 * firmware stand-in's app.zip, sends CMD_ENABLE_DFU, and on the lock's disconnect runs
 * FirmwareService; Nordic's DFU library uploads the image to the lock stand-in's bootloader, and
 * the app, connected again, reads the new version.
 */
@Config(shadows = {Phone.Running.class, Phone.Root.class}, instrumentedPackages = "no.nordicsemi.android.dfu")
public class FirmwareTest extends PhoneTest {

    @Test
    public void updateTheLocksFirmware() throws Exception {
        signIn("firmware-owner@example.com", "secret-pass1");
        SesameLock lock = new SesameLock("C4:7C:8D:6A:2B:05", "Sesame");
        SesameDevice2 device = register(lock, "c47c8d6a2b05");
        assertEquals("2017-10-02", device.getIlockVersion());

        // as the settings screen opens it for its lock
        SesameManager.getInstance().setSesame(device);
        FirmwareUpgradeActivity activity = Robolectric.buildActivity(FirmwareUpgradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FirmwareUpgradeActivity.class).putExtra("deviceId", device.deviceId)).setup().get();
        TextView offered = activity.findViewById(R.id.sesame_info_version_text);
        await("the newest firmware offered", () -> offered.isShown());
        assertTrue(offered.getText().toString().contains("2018-3-15"));

        activity.findViewById(R.id.sesame_info_upgrade_button).performClick();
        await("the lock updated and read again", () -> "2018-3-15".equals(device.getIlockVersion()));
        TextView upToDate = activity.findViewById(R.id.sesame_info_up_to_date_text);
        await("the new version shown", () -> upToDate.getVisibility() == View.VISIBLE);
        assertTrue(upToDate.getText().toString().contains("2018-3-15"));
    }
}
