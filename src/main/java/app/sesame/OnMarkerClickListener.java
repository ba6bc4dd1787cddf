package app.sesame;

import android.os.IInterface;

/**
 * Binder interface of a callback that hears taps on a marker.
 */
public interface OnMarkerClickListener extends IInterface {
}
