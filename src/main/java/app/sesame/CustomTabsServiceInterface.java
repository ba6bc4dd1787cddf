/*
 * Binder calls a client makes on a browser's custom tabs service: keep it alive, open a session
 * tied to a callback, and hint at a URL likely to be loaded. Each returns a boolean.
 */
package app.sesame;

import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of a browser's custom tabs service.
 */
public interface CustomTabsServiceInterface extends IInterface {
    boolean keepAlive(long flags) throws RemoteException;

    boolean newSession(CustomTabsSessionStub callback) throws RemoteException;

    boolean mayLaunchUrl(CustomTabsSessionStub callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) throws RemoteException;
}
