/*
 * Caller-side proxy for a location listener. onLocationChanged writes the Location into a parcel
 * and sends it as transaction code 1, which LocationListenerStub decodes.
 */
package app.sesame;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class LocationListenerProxy extends BaseProxy implements LocationListenerDelegate {
    LocationListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.ILocationListener");
    }

    @Override
    public final void onLocationChanged(Location location) throws RemoteException {
        Parcel parcel = this.obtainParcel();
        ParcelUtil.writeParcelable(parcel, location);
        this.transact(1, parcel);
    }
}
