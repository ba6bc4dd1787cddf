/*
 * Forwards each UI setting to the map's UiSettingsDelegate. A failed binder call becomes the
 * unchecked RuntimeRemoteException, so callers need no try block.
 */
package app.sesame;

import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * A map's user interface settings; remote failures come out as RuntimeRemoteException.
 */
public final class MapUiSettings {
    /**
     * Comes from the package-private constructor and is never checked for null, so a null delegate
     * fails on first use with NullPointerException.
     */
    private final UiSettingsDelegate delegate;

    MapUiSettings(UiSettingsDelegate delegate) {
        this.delegate = delegate;
    }

    public final void setAllGesturesEnabled(boolean enabled) {
        try {
            this.delegate.setAllGesturesEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void setCompassEnabled(boolean enabled) {
        try {
            this.delegate.setCompassEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
