package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a callback that hears a marker being dragged.
 */
public interface OnMarkerDragListener extends IInterface {
    void onMarkerDragStart(MarkerDelegate marker) throws RemoteException;

    void onMarkerDrag(MarkerDelegate marker) throws RemoteException;

    void onMarkerDragEnd(MarkerDelegate marker) throws RemoteException;
}
