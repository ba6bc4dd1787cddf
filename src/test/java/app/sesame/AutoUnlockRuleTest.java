package app.sesame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import co.elvotor.sesame.model.SesameData;

import org.junit.Test;

/**
 * B4's arrival rule, as the app's location monitor hands its fixes on: a lock with auto-unlock on is
 * armed only when the phone comes within 150 m (less the fix's accuracy) after two fixes outside.
 */
public class AutoUnlockRuleTest extends PhoneTest {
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

    private static Location at(double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(25.0);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        return fix;
    }
}
