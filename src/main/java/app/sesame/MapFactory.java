/*
 * Static helpers reach the maps module's factories stored in MapsFactories. newLatLng asks the
 * camera-update factory for a move to a point, and fromBitmap turns a bitmap into a marker image
 * by wrapping the returned binder in a BitmapDescriptor. Both go through
 * Preconditions.checkNotNull with a not-initialized message, so the factory fields must be set
 * before either call. A RemoteException is rethrown as an unchecked exception.
 */
package app.sesame;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * Camera updates and marker images made by the loaded maps module's factories; remote failures
 * come out as unchecked RuntimeRemoteException.
 */
final class MapFactory {
    private MapFactory() {
    }

    static IObjectWrapper newLatLng(LatLng latLng) {
        try {
            return Preconditions.checkNotNull(MapsFactories.factory, "CameraUpdateFactory is not initialized").newLatLng(latLng);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        try {
            return new BitmapDescriptor(Preconditions.checkNotNull(MapsFactories.delegate, "IBitmapDescriptorFactory is not initialized").fromBitmap(bitmap).asBinder());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
