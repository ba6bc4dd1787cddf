/*
 * Receiving side of the location listener. Subclasses implement onLocationChanged, and onTransact
 * reads a Location from each code 1 transaction and passes it on.
 */
package app.sesame;

import android.location.Location;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LocationListenerStub extends BaseStub implements LocationListenerDelegate {
    public LocationListenerStub() {
        // Attaching under the descriptor lets asInterface hand back this object itself inside the
        // same process instead of a proxy.
        this.attachInterface(this, "com.google.android.gms.location.ILocationListener");
    }

    public static LocationListenerDelegate asInterface(IBinder binder) {
        if(binder == null) {
            return null;
        } else {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
            return iInterface instanceof LocationListenerDelegate ? (LocationListenerDelegate)iInterface : new LocationListenerProxy(binder);
        }
    }

    @Override
    public boolean onTransact(int code, Parcel parcel, Parcel reply, int flag) throws RemoteException {
        // Codes taken by the base class's dispatchTransact return early, and any code other than 1
        // returns false as unhandled.
        if(this.dispatchTransact(code, parcel, reply, flag)) {
            return true;
        } else if(code == 1) {
            this.onLocationChanged(ParcelUtil.readParcelable(parcel, Location.CREATOR));
            return true;
        } else {
            return false;
        }
    }
}
