/*
 * Caller-side proxy that forwards both callback methods over a binder. Each method writes its
 * argument into a fresh parcel and sends it, with code 1 for results and code 2 for availability.
 */
package app.sesame;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public final class LocationCallbackProxy extends BaseProxy implements LocationCallback {
    LocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.ILocationCallback");
    }

    @Override
    public final void onLocationResult(LocationResult result) throws RemoteException {
        Parcel parcel = this.obtainParcel();
        ParcelUtil.writeParcelable(parcel, result);
        // This code must match the case in LocationCallbackStub.onTransact that reads a
        // LocationResult.
        this.transact(1, parcel);
    }

    @Override
    public final void onLocationAvailability(LocationAvailability availability) throws RemoteException {
        Parcel parcel = this.obtainParcel();
        ParcelUtil.writeParcelable(parcel, availability);
        this.transact(2, parcel);
    }
}
