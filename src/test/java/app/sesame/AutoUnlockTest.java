package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.location.Location;

import co.elvotor.sesame.R;
import co.elvotor.sesame.model.SesameData;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * F7: a reboot resumes monitoring. B5: the lock's auto-unlock place picked on the map screen (through the Play-services maps stand-in);
 * B4's arrival rule, as the app's location monitor hands its fixes on: a lock with auto-unlock on is
 * armed only when the phone comes within 150 m (less the fix's accuracy) after two fixes outside.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the sign-in first: a later test in the JVM finds the app's singletons as it left them
public class AutoUnlockTest extends PhoneTest {
    /** F7: after the phone's start (boot completed), a signed-in user's auto-unlock monitoring runs again. */
    @Test
    public void aRebootResumesMonitoring() throws Exception {
        signIn("rebooted@example.com", "secret-pass1");
        SesameData lock = SesameData.getSesameData("c47c8d6a2b0e");
        lock.setPermission(SesameData.PERMISSION_OWNER);
        lock.setAutoUnlockEnabled(true);
        lock.save();
        MemberPreference.setAutoUnlockEnable(true);
        LocationMonitor.getInstance().monitoringEnabled.set(false);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        await("monitoring again", () -> LocationMonitor.getInstance().monitoringEnabled.get());
    }

    /** B5: location access refused in the system's dialog is answered, on the settings screen and on the map. */
    @Test
    public void aRefusedLocationIsAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(location);
        try {
            Activity settings = Robolectric.buildActivity(AutoUnlockActivity.class).setup().get();
            settings.findViewById(R.id.account_auto_unlock_switch).performClick();
            ShadowDialog.getLatestDialog().dismiss(); // "Continue": the system asks
            refuse(settings);
            assertEquals(app.getString(R.string.auto_unlock_permission_request_rationale_message), shownMessage());

            android.app.Dialog answered = ShadowDialog.getLatestDialog();
            SesameData lock = SesameData.getSesameData("c47c8d6a2b0f");
            lock.setPermission(SesameData.PERMISSION_OWNER);
            lock.save();
            Activity map = Robolectric.buildActivity(AutoUnlockMapActivity.class,
                    new Intent(app, AutoUnlockMapActivity.class).putExtra("deviceId", "c47c8d6a2b0f")).setup().get();
            await("the map's request", () -> ShadowDialog.getLatestDialog() != answered);
            ShadowDialog.getLatestDialog().dismiss();
            refuse(map);
            assertEquals(app.getString(R.string.message_need_location_permission), shownMessage());
        } finally {
            shadowOf(app).grantPermissions(location);
        }
    }

    /** Answers the screen's last permission request as the system does after Deny. */
    private static void refuse(Activity screen) {
        shadowMainLooper().idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        shadowMainLooper().idle();
    }

    private static String shownMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return ShadowDialog.getLatestDialog().isShowing() ? message.getText().toString() : null;
    }

    @Test
    public void armedOnlyOnComingBackAfterTwoFixesAway() {
        SesameData lock = SesameData.getSesameData("c47c8d6a2b0c");
        lock.setPermission(SesameData.PERMISSION_OWNER);
        lock.setAutoUnlockEnabled(true);
        lock.setAutoUnlockLocationLatitude(25.0);
        lock.setAutoUnlockLocationLongitude(121.5);
        lock.save();
        MemberPreference.setAutoUnlockEnable(true);
        SesameManager manager = SesameManager.getInstance();

        // one stray fix 1 km away, then home: not armed
        manager.onLocationChanged(at(121.51));
        manager.onLocationChanged(at(121.5005));
        assertFalse(SesameData.getSesameData("c47c8d6a2b0c").isShouldPerformAutoUnlock());
        // two fixes away, then 140 m from the lock: armed
        manager.onLocationChanged(at(121.51));
        manager.onLocationChanged(at(121.51));
        manager.onLocationChanged(at(121.5014));
        assertTrue(SesameData.getSesameData("c47c8d6a2b0c").isShouldPerformAutoUnlock());
    }

    @Test
    public void thePlacePickedOnTheMapIsSaved() throws Exception {
        SesameData lock = SesameData.getSesameData("c47c8d6a2b0d");
        lock.setPermission(SesameData.PERMISSION_OWNER);
        lock.save();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(121.5));
        Activity map = Robolectric.buildActivity(AutoUnlockMapActivity.class,
                new Intent(app, AutoUnlockMapActivity.class).putExtra("deviceId", "c47c8d6a2b0d")).setup().get();
        await("the map", () -> find(map.getWindow().getDecorView(), "Google map") != null);
        find(map.getWindow().getDecorView(), "Google map").performClick();
        await("the place's window", () -> find(map.findViewById(R.id.map), app.getString(R.string.auto_unlock_place)) != null);
        find(map.findViewById(R.id.map), app.getString(R.string.auto_unlock_place)).performClick();
        SesameData saved = SesameData.getSesameData("c47c8d6a2b0d");
        assertTrue(saved.isAutoUnlockEnabled());
        assertEquals(25.0, saved.getAutoUnlockLocationLatitude(), 1e-9);
        assertEquals(121.5, saved.getAutoUnlockLocationLongitude(), 1e-9);
    }

    /** The view showing that text under the root, or null. */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Location at(double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        return fix;
    }
}
