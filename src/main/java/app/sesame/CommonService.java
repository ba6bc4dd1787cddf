/*
 * Binder interface whose single call, onResult, passes a ResultData and may throw RemoteException.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

public interface CommonService extends IInterface {
    void onResult(ResultData data) throws RemoteException;
}
