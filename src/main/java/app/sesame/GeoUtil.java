package app.sesame;

import android.location.Location;

/**
 * Checks on location fixes.
 */
public final class GeoUtil {
    private GeoUtil() {
    }

    /**
     * A fix is valid when it exists and its latitude and longitude are in range.
     */
    public static boolean isValidLocation(Location location) {
        return location != null
                && location.getLatitude() >= -90 && location.getLatitude() <= 90
                && location.getLongitude() >= -180 && location.getLongitude() <= 180;
    }
}
