/*
 * Binder interface for fetching a provider object and checking access by business code; both calls
 * can throw RemoteException.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    IObjectWrapper getProvider(IObjectWrapper context, String businessCode, int device) throws RemoteException;

    int checkAccess(IObjectWrapper context, String businessCode, boolean withGesture) throws RemoteException;
}
