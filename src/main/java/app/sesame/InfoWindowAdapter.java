package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a callback that supplies a map's info window views, as wrapped views.
 */
public interface InfoWindowAdapter extends IInterface {
    IObjectWrapper getInfoWindow(MarkerDelegate marker) throws RemoteException;

    IObjectWrapper getInfoContents(MarkerDelegate marker) throws RemoteException;
}
