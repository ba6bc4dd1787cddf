package app.sesame;

import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface through which a custom tabs service reports back to its session.
 */
public interface CustomTabsSessionStub extends IInterface {
    void onGatewayResult(int code, Bundle bundle) throws RemoteException;

    void onSignedResult(String callbackName, Bundle bundle) throws RemoteException;

    void onBundleResult(Bundle bundle) throws RemoteException;

    void onHmacResult(String message, Bundle bundle) throws RemoteException;

    void onUriResult(int code, Uri uri, boolean result, Bundle bundle) throws RemoteException;

    /** Receiving side of the callbacks. */
    abstract class CallbackStub extends BaseStub implements CustomTabsSessionStub {
    }
}
