/*
 * Client-side binder proxy for a marker, using the interface descriptor passed to BaseProxy. Each
 * method fills a parcel from obtainParcel with its arguments and sends it under a fixed
 * transaction code. Setters and the info-window calls use transact. Getters and isEqualTo use
 * transactForResult, then read the reply and recycle it before returning.
 */
package app.sesame;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegateProxy extends BaseProxy implements MarkerDelegate {
    MarkerDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final int getZIndex() throws RemoteException {
        // Code 17 replies with one int. The reply parcel is recycled only after the value has been
        // read from it.
        Parcel transactForResult = transactForResult(17, obtainParcel());
        int readInt = transactForResult.readInt();
        transactForResult.recycle();
        return readInt;
    }

    @Override
    public final void setPosition(LatLng latLng) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        ParcelUtil.writeParcelable(obtainParcel, latLng);
        transact(3, obtainParcel);
    }

    @Override
    public final LatLng getPosition() throws RemoteException {
        Parcel transactForResult = transactForResult(4, obtainParcel());
        LatLng latLng = ParcelUtil.readParcelable(transactForResult, LatLng.CREATOR);
        transactForResult.recycle();
        return latLng;
    }

    @Override
    public final boolean isEqualTo(MarkerDelegate markerDelegate) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        // The other marker travels as a strong interface reference, and code 16 replies with one
        // boolean.
        ParcelUtil.writeStrongInterface(obtainParcel, markerDelegate);
        Parcel transactForResult = transactForResult(16, obtainParcel);
        boolean readBoolean = ParcelUtil.readBoolean(transactForResult);
        transactForResult.recycle();
        return readBoolean;
    }

    @Override
    public final void showInfoWindow() throws RemoteException {
        transact(12, obtainParcel());
    }

    @Override
    public final void hideInfoWindow() throws RemoteException {
        transact(11, obtainParcel());
    }
}
