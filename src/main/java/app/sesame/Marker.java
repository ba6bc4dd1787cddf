/*
 * Wraps a marker's binder so callers get plain methods. Each call is forwarded to the
 * MarkerDelegate, and a RemoteException becomes RuntimeRemoteException.
 */
package app.sesame;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * A marker on the map; remote failures come out as RuntimeRemoteException.
 */
public final class Marker {
    private final MarkerDelegate delegate;

    public Marker(MarkerDelegate delegate) {
        // A null delegate is rejected here, so the later calls never see null.
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    public final LatLng getPosition() {
        try {
            // Each read goes across the binder; no position is cached here.
            return this.delegate.getPosition();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setPosition(LatLng latLng) {
        // Checked locally before any remote call, so a null position fails with
        // IllegalArgumentException and leaves the marker where it was.
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        try {
            this.delegate.setPosition(latLng);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void showInfoWindow() {
        try {
            this.delegate.showInfoWindow();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void hideInfoWindow() {
        try {
            this.delegate.hideInfoWindow();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
