/*
 * Wraps a service binder and its component name. ping sends a keep-alive through the binder and
 * turns a remote failure into false. connect registers a fresh SessionCallback with the binder
 * and, only on success, returns a holder combining binder, callback and component. A static helper
 * also turns a Bluetooth device's colon-separated address into raw bytes.
 */
package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.RemoteException;

public class DeviceSession {

    private CustomTabsServiceInterface binder;
    private ComponentName component;

    DeviceSession(CustomTabsServiceInterface binder, ComponentName component) {
        this.binder = binder;
        this.component = component;
    }

    public final boolean ping() {
        try {
            return binder.keepAlive(0L);
        } catch (RemoteException e) {
            return false;
        }
    }

    public final CustomTabsSessionHolder connect(ServiceDelegate.ResultCallback callback) {
        SessionCallback delegate = new SessionCallback(this, callback);
        try {
            if (!binder.newSession(delegate))
                return null;
        } catch (RemoteException e) {
            return null;
        }
        return new CustomTabsSessionHolder(binder, delegate, component);
    }

    public DeviceSession() {}
    
    /**
     * Each pair of hex characters between colons becomes one byte, and the i++ skips the pair's
     * second character: "01:A2:..." yields 0x01, then (byte) 0xA2 = -94. The address must hold
     * exactly six pairs, since a seventh would run past the six-byte array.
     */
    public static byte[] macToBytes(BluetoothDevice device) {
        String macAddress = device.getAddress();
        byte[] bytes = new byte[6];
        int bytePosition = 0;
        for (int i = 0; i < macAddress.length(); i++) {
            if (macAddress.charAt(i) == ':')
                continue;
            bytes[bytePosition] = (byte) Integer.parseInt(macAddress.substring(i, i + 2), 16);
            bytePosition += 1;
            i++;
        }
        return bytes;
    }

}
