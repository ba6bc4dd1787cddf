/*
 * Remote interface to a map. It adds circles and markers and returns delegates for them, moves the
 * camera and exposes UI settings. It also registers listeners and callbacks for map, marker,
 * camera and info-window events, and sets location display and padding.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public interface GoogleMapDelegate extends IInterface {
    CircleDelegate addCircle(CircleOptions circleOptions) throws RemoteException;

    MarkerDelegate addMarker(MarkerOptions markerOptions) throws RemoteException;

    /**
     * Takes a wrapped camera update, such as one returned by CameraUpdateDelegate.newLatLng or
     * newLatLngZoom.
     */
    void moveCamera(IObjectWrapper iObjectWrapper) throws RemoteException;

    UiSettingsDelegate getUiSettings() throws RemoteException;

    void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) throws RemoteException;

    void setMyLocationEnabled(boolean enabled) throws RemoteException;

    void setOnCameraChangeListener(OnCameraChangeListener onCameraChangeListener) throws RemoteException;

    void setOnInfoWindowClickListener(OnInfoWindowClickListener onInfoWindowClickListener) throws RemoteException;

    void setOnMapClickListener(OnMapClickListener onMapClickListener) throws RemoteException;

    void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) throws RemoteException;

    void setOnMarkerDragListener(OnMarkerDragListener onMarkerDragListener) throws RemoteException;

    void setOnMapLoadedCallback(OnMapLoadedCallback onMapLoadedCallback) throws RemoteException;

    /**
     * Padding values come in left, top, right, bottom order.
     */
    void setPadding(int left, int top, int right, int bottom) throws RemoteException;
}
