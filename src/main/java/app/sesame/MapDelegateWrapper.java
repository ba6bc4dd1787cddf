/*
 * Wraps a map delegate for callers. Each method forwards to the delegate and rethrows
 * RemoteException as the unchecked RuntimeRemoteException, so callers need no checked exception
 * handling. Listener setters wrap each app listener in a matching stub from MapListenerStubs and
 * pass null unchanged to clear it. Circles, markers and UI settings come back wrapped around the
 * delegate's results.
 */
package app.sesame;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public final class MapDelegateWrapper {
    /**
     * Must not be null, because the constructor rejects null through Preconditions.
     */
    public final GoogleMapDelegate delegate;
    /**
     * Holds the one UiSettings wrapper handed out by getUiSettings.
     */
    private MapUiSettings uiSettings;

    public MapDelegateWrapper(GoogleMapDelegate googleMapDelegate) {
        this.delegate = Preconditions.checkNotNull(googleMapDelegate);
    }

    public final Circle addCircle(CircleOptions circleOptions) {
        try {
            // A failing delegate call surfaces as RuntimeRemoteException carrying the original
            // RemoteException.
            return new Circle(delegate.addCircle(circleOptions));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    //* 获取marker代理对象,这里是添加mark时用的
    public final Marker addMarker(MarkerOptions markerOptions) {
        try {
            MarkerDelegate marker = delegate.addMarker(markerOptions);
            // A null delegate marker is returned as null rather than wrapped, so callers must
            // check the result.
            boolean isMarkerValid = marker != null;
            if (isMarkerValid) {
                return new Marker(marker);
            }
            return null;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * The camera update is passed through unchanged as an object wrapper.
     */
    public final void moveCamera(IObjectWrapper cameraUpdate) {
        try {
            this.delegate.moveCamera(cameraUpdate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Padding values go to the delegate as given, in left, top, right, bottom order.
     */
    public final void setPadding(int left, int top, int right, int bottom) {
        try {
            this.delegate.setPadding(left, top, right, bottom);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setMyLocationEnabled(boolean enabled) {
        try {
            this.delegate.setMyLocationEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setOnMapClickListener(MapClickListener listener) {
        try {
            // Passing null removes the click listener instead of wrapping it.
            this.delegate.setOnMapClickListener(listener == null ? null : new MapListenerStubs.MapClick(listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setConnectionCallbacks(ConnectionCallbacks callbacks) {
        try {
            // The callbacks are wrapped in a MapLoaded stub and registered through
            // setOnMapLoadedCallback, and null clears that callback.
            this.delegate.setOnMapLoadedCallback(callbacks == null ? null : new MapListenerStubs.MapLoaded(callbacks));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setOnMarkerDragListener(MarkerDragListener listener) {
        try {
            this.delegate.setOnMarkerDragListener(listener == null ? null : new MapListenerStubs.MarkerDrag(listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        try {
            // A null adapter is passed as null to clear it, and any other adapter goes through an
            // InfoWindow stub.
            this.delegate.setInfoWindowAdapter(adapter == null ? null : new MapListenerStubs.InfoWindow(adapter));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setOnInfoWindowClickListener(InfoWindowClickListener listener) {
        try {
            this.delegate.setOnInfoWindowClickListener(listener == null ? null : new MapListenerStubs.InfoWindowClick(listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    // Created lazily from the delegate on first use
    public final MapUiSettings getUiSettings() {
        try {
            // The check and the assignment sit inside the try, so a failing delegate call leaves
            // the cache empty and a later call tries again.
            if (this.uiSettings == null) {
                this.uiSettings = new MapUiSettings(this.delegate.getUiSettings());
            }
            return this.uiSettings;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Supplies views for a marker's info window. getInfoWindow and getInfoContents each take the
     * Marker being shown.
     */
    public interface InfoWindowAdapter {

        public View getInfoContents(Marker marker);

        public View getInfoWindow(Marker marker);
    }

public interface InfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
}




    public interface MapClickListener {
        void onMapClick(LatLng point);
    }



    /**
     * Receives the start, progress and end of a marker drag, each with the dragged Marker.
     */
    public interface MarkerDragListener {

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }







    /**
     * Set through setConnectionCallbacks.
     */
    public interface ConnectionCallbacks {

        void onConnected();
    }
}
