/*
 * Binder interface with one method that delivers a Message and may throw RemoteException.
 */
package app.sesame;

import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

public interface MessengerCallback extends IInterface {
    void deliver(Message msg) throws RemoteException;

}
