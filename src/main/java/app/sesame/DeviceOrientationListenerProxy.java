/*
 * Caller-side proxy for orientation listeners that only ties a remote binder to the orientation
 * listener descriptor.
 */
package app.sesame;

import android.os.IBinder;

public final class DeviceOrientationListenerProxy extends BaseProxy implements DeviceOrientationListener {
    DeviceOrientationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.IDeviceOrientationListener");
    }
}
