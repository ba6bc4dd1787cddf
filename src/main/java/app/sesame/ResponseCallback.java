package app.sesame;

import android.os.RemoteException;

/**
 * Binder callbacks through which the internal sign-in service answers a sign-in.
 */
abstract class ResponseCallback extends BaseStub {
    public abstract void onEvent(ResponseData result) throws RemoteException;
}
