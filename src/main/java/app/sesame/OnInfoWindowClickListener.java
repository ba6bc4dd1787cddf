package app.sesame;

import android.os.IInterface;

/**
 * Binder interface of a callback that hears taps on an info window.
 */
public interface OnInfoWindowClickListener extends IInterface {
}
