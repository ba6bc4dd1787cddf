package app.sesame;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the phone can give the precise fixes that auto-unlock needs: the GPS provider must be on.
 */
final class LocationStatus {
    private final LocationManager manager;

    private LocationStatus(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static LocationStatus of(Context context) {
        return new LocationStatus(context);
    }

    boolean isReady() {
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
