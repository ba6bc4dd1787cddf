package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a map's user interface settings.
 */
public interface UiSettingsDelegate extends IInterface {
    void setAllGesturesEnabled(boolean enabled) throws RemoteException;

    void setCompassEnabled(boolean enabled) throws RemoteException;
}
