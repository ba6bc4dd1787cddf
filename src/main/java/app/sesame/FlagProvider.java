/*
 * Binder interface for reading named flags of four value types. Each getter takes the name, a seed
 * of the same type and an int type; init receives an object wrapper.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

public interface FlagProvider extends IInterface {
    boolean getBooleanFlagValue(String name, boolean seed, int type) throws RemoteException;

    int getIntFlagValue(String name, int seed, int type) throws RemoteException;

    long getLongFlagValue(String name, long seed, int type) throws RemoteException;

    String getStringFlagValue(String name, String seed, int type) throws RemoteException;

    void init(IObjectWrapper wrapper) throws RemoteException;
}
