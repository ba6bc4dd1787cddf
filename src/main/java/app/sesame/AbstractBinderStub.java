/*
 * Abstract base that joins BaseStub with AccountAccessor and rejects every incoming binder
 * transaction by throwing NoSuchMethodError.
 */
package app.sesame;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class AbstractBinderStub extends BaseStub implements AccountAccessor
{
    @Override
    public boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2, final int n2) throws RemoteException {
        throw new NoSuchMethodError();
    }
}
