package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a callback that hears taps on an info window.
 */
public interface OnInfoWindowClickListener extends IInterface {
    void onInfoWindowClick(MarkerDelegate marker) throws RemoteException;
}
