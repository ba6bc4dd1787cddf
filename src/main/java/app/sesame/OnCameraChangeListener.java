package app.sesame;

import android.os.IInterface;

/**
 * Binder interface of a callback that hears camera moves.
 */
public interface OnCameraChangeListener extends IInterface {
}
