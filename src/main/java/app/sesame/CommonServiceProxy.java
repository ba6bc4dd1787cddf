package app.sesame;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy of the common service: onResult sends the result data as transaction 1.
 */
final class CommonServiceProxy extends BaseProxy implements CommonService {
    CommonServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.ICommonService");
    }

    @Override
    public final void onResult(ResultData data) throws RemoteException {
        Parcel parcel = obtainParcel();
        ParcelUtil.writeStrongInterface(parcel, data);
        transact(1, parcel);
    }
}
