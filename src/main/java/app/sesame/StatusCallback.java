/*
 * Binder interface with one status notification that may throw RemoteException across processes.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

public interface StatusCallback extends IInterface
{
    void onStatus() throws RemoteException;
}
