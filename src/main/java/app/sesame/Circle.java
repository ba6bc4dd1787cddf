/*
 * Wraps a map circle's binder delegate and rethrows each checked RemoteException as an unchecked
 * RuntimeRemoteException, so callers need no try blocks.
 */
package app.sesame;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * A circle on the map; remote failures come out as RuntimeRemoteException.
 */
public final class Circle {
    private final CircleDelegate delegate;

    public Circle(CircleDelegate delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    public final void setCenter(LatLng center) {
        try {
            this.delegate.setCenter(center);
        } catch (RemoteException e) {
            // The RemoteException is passed along as the cause of the unchecked exception.
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setVisible(boolean visible) {
        try {
            this.delegate.setVisible(visible);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
