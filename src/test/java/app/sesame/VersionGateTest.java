/*
 * Robolectric tests of the launch screen's minimal-version check and of
 * DeviceUtils.isNewerVersion. They use the next and await helpers inherited from PhoneTest to wait
 * for a result event and then for the dialog.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import co.elvotor.sesame.home.LaunchingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** F1: the launch screen asks the backend for the app's minimal version and asks an older app to update. */
public class VersionGateTest extends PhoneTest {
    @Test
    public void anOlderAppIsAskedToUpdate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The minimal version is set to 9.9.9 through a system property so that it is above the
        // app's own version, and the finally block clears it so later tests see no override even
        // when an assertion fails.
        System.setProperty("sesame.backend.minimal", "9.9.9");
        try {
            Robolectric.buildActivity(LaunchingActivity.class).setup();
            assertTrue(((ResultEvent<?>) next(e -> e instanceof ResultEvent && ((ResultEvent<?>) e).requestCode == 1584)).success);
            await("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // The dialog text must equal the app's string resource with this generated id.
            assertEquals(RuntimeEnvironment.getApplication().getString(2131689857), String.valueOf(message.getText()));
        } finally {
            System.clearProperty("sesame.backend.minimal");
        }
    }

    @Test
    public void aVersionIsNewerByItsFirstDifferingPart() {
        assertTrue(DeviceUtils.isNewerVersion("9.9.9"));
        assertTrue(DeviceUtils.isNewerVersion("1.10.0"));
        assertFalse(DeviceUtils.isNewerVersion("1.2.36"));
        assertFalse(DeviceUtils.isNewerVersion("1.2.4"));
        // The expected answers show that parts compare as numbers: "1.10.0" is newer while
        // "1.2.36" is not, the reverse of what a string comparison gives. A shorter "1.2" and null
        // both give false.
        assertFalse(DeviceUtils.isNewerVersion("1.2"));
        assertFalse(DeviceUtils.isNewerVersion(null));
    }
}
