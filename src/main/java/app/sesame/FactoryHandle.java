package app.sesame;

import android.os.IInterface;

/**
 * Binder interface of the remote factory of marker images.
 */
public interface FactoryHandle extends IInterface {
}
