package app.sesame;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Moves the map state between the app's bundles and the ones given to the remote map.
 */
final class BundleUtil {
    private static final String MAP_STATE = "map_state";

    private BundleUtil() {
    }

    /** Copies the map state kept under "map_state" from one bundle to the other. */
    static void copyBundle(Bundle from, Bundle to) {
        if (from == null || to == null) {
            return;
        }
        Parcelable state = from.getParcelable(MAP_STATE);
        if (state != null) {
            to.putParcelable(MAP_STATE, state);
        }
    }

    static void putParcelable(Bundle bundle, String key, Parcelable value) {
        if (value != null) {
            bundle.putParcelable(key, value);
        }
    }
}
