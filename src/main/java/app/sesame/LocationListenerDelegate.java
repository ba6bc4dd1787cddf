/*
 * Remote listener interface that receives each new Location through onLocationChanged.
 */
package app.sesame;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface LocationListenerDelegate extends IInterface {
    void onLocationChanged(Location location) throws RemoteException;
}
