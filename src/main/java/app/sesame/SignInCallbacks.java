package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * Binder interface through which the sign-in service answers a call with its status.
 */
interface SignInCallbacks extends IInterface {
    void onStatus(Status status) throws RemoteException;
}
