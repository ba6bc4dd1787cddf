package app.sesame;

import android.os.IInterface;

/**
 * Binder interface of a callback that hears taps on the map.
 */
public interface OnMapClickListener extends IInterface {
}
