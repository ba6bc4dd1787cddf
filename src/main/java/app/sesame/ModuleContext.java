package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the loaded maps module: it creates the remote map parts.
 */
public interface ModuleContext extends IInterface {
    CameraUpdateDelegate getFactory() throws RemoteException;

    FactoryHandle getFactoryHandle() throws RemoteException;

    MapFragmentDelegate newMapFragmentDelegate(IObjectWrapper activity) throws RemoteException;
}
