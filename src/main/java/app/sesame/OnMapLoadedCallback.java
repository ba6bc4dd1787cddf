package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a callback told once the map has finished drawing.
 */
public interface OnMapLoadedCallback extends IInterface {
    void onMapLoaded() throws RemoteException;
}
