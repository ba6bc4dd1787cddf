/*
 * Receiving side of the location callback. Subclasses implement the two methods, and onTransact
 * decodes incoming parcels and calls them, using the same codes as LocationCallbackProxy.
 */
package app.sesame;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public abstract class LocationCallbackStub extends BaseStub implements LocationCallback {
    public LocationCallbackStub() {
        // Registering this object under the descriptor lets asInterface return it directly when
        // caller and stub share a process.
        this.attachInterface(this, "com.google.android.gms.location.ILocationCallback");
    }

    /**
     * Null gives null. Otherwise a local callback is used as is, and a remote binder gets a
     * LocationCallbackProxy.
     */
    public static LocationCallback asInterface(IBinder binder) {
        if(binder == null) {
            return null;
        } else {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
            return iInterface instanceof LocationCallback ? (LocationCallback)iInterface : new LocationCallbackProxy(binder);
        }
    }

    @Override
    public boolean onTransact(int code, Parcel parcel, Parcel reply, int flag) throws RemoteException {
        // The base class gets the first chance at each code, and only codes it does not take reach
        // the switch.
        if(this.dispatchTransact(code, parcel, reply, flag)) {
            return true;
        } else {
            switch(code) {
            case 1:
                this.onLocationResult(ParcelUtil.readParcelable(parcel, LocationResult.CREATOR));
                return true;
            case 2:
                this.onLocationAvailability(ParcelUtil.readParcelable(parcel, LocationAvailability.CREATOR));
                return true;
            default:
                // Returning false reports the code as not handled.
                return false;
            }
        }
    }
}
