/*
 * Calls on one map circle across a binder; each can fail with RemoteException, which Circle
 * rethrows unchecked.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Binder interface of one map circle.
 */
public interface CircleDelegate extends IInterface {
    void setCenter(LatLng center) throws RemoteException;

    void setVisible(boolean visible) throws RemoteException;
}
