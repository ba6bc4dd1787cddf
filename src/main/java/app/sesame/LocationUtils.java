package app.sesame;

import android.content.Context;
import android.location.LocationManager;

/**
 * Checks on the phone's location services and on stored auto-unlock points.
 */
public final class LocationUtils {
    private LocationUtils() {
    }

    /** Whether a location provider (GPS or network) is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null
                && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isLocationAvailable(Context context) {
        return isLocationEnabled(context);
    }

    /** Whether the point is a real coordinate; 0/0 stands for a point never set. */
    public static boolean isValidLocation(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    /**
     * The coarse check before the distance is measured: only a device with a set auto-unlock
     * point can be near.
     */
    public static boolean isNear(double latitude, double longitude) {
        return isValidLocation(latitude, longitude);
    }
}
