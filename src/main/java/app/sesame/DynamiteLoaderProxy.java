/*
 * Client-side binder proxy that packs a loadModule request into a Parcel, sends it as transaction
 * code 2 over the IBinder passed to the constructor, and unwraps the reply.
 */
package app.sesame;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DynamiteLoaderProxy extends BaseProxy implements DynamiteLoader {
    public DynamiteLoaderProxy(IBinder parcel) {
        super(parcel, "com.google.android.gms.dynamite.IDynamiteLoaderV2");
    }

    @Override
    public final IObjectWrapper loadModule(IObjectWrapper iObjectWrapper, String str, int i, IObjectWrapper iObjectWrapper2) throws RemoteException {
        Parcel obtainParcel = obtainParcel();
        // Parcels are read by position, so the argument order wrapper, string, int, wrapper is
        // part of the call.
        ParcelUtil.writeStrongInterface(obtainParcel, iObjectWrapper);
        obtainParcel.writeString(str);
        obtainParcel.writeInt(i);
        ParcelUtil.writeStrongInterface(obtainParcel, iObjectWrapper2);
        Parcel transact = transactForResult(2, obtainParcel);
        // The reply is recycled right after its binder is read, so nothing may read it later.
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(transact.readStrongBinder());
        transact.recycle();
        return asInterface;
    }
}
