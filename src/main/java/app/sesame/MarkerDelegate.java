/*
 * Declares the remote calls one map marker supports: reading its z-index and position, moving it,
 * comparing it with another marker, and showing or hiding its info window. Each call can fail with
 * RemoteException.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Binder interface of one map marker.
 */
public interface MarkerDelegate extends IInterface {
    int getZIndex() throws RemoteException;

    void setPosition(LatLng latLng) throws RemoteException;

    LatLng getPosition() throws RemoteException;

    boolean isEqualTo(MarkerDelegate other) throws RemoteException;

    void showInfoWindow() throws RemoteException;

    void hideInfoWindow() throws RemoteException;
}
