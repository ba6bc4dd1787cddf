/*
 * Resolves binders into orientation listeners. Incoming transactions are not handled: onTransact
 * throws NoSuchMethodError for every code.
 */
package app.sesame;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class DeviceOrientationListenerStub extends BaseStub implements DeviceOrientationListener {
    /**
     * A null binder gives null. A local object registered under the descriptor is returned as is,
     * and any other binder is wrapped in a proxy.
     */
    public static DeviceOrientationListener asInterface(IBinder binder) {
        if(binder == null) {
            return null;
        } else {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
            return iInterface instanceof DeviceOrientationListener ? (DeviceOrientationListener)iInterface : new DeviceOrientationListenerProxy(binder);
        }
    }

    @Override
    public boolean onTransact(int code, Parcel parcel, Parcel reply, int flag) throws RemoteException {
        throw new java.lang.NoSuchMethodError();
    }
}
