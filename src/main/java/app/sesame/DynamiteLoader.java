package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface that loads a module by name and version, given wrapped contexts.
 */
public interface DynamiteLoader extends IInterface {
    IObjectWrapper loadModule(IObjectWrapper context, String moduleId, int version, IObjectWrapper extra) throws RemoteException;
}
