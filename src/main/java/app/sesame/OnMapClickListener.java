package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Binder interface of a callback that hears taps on the map.
 */
public interface OnMapClickListener extends IInterface {
    void onMapClick(LatLng point) throws RemoteException;
}
