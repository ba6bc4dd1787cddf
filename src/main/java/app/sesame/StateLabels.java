/*
 * Turns numeric connection and GATT status codes into display strings, and holds one device's
 * identity, model, firmware version and registration flag together with a CredentialsHolder.
 */
package app.sesame;

import android.bluetooth.BluetoothGatt;

public final class StateLabels {
    private String deviceId;
    public String deviceName, deviceAddress, deviceModel, firmwareVersion;
    public boolean registered;
    private CredentialsHolder listener;

    public StateLabels() {}

    /**
     * Maps the app's own state codes 0 to 6 to labels, and any other value, negative included, to
     * UNKNOWN; for example, 5 gives AUTHENTICATING.
     */
    public static String stateName(int state) {
        switch (state) {
            case 6:
                return "CONNECTED";
            case 5:
                return "AUTHENTICATING";
            case 4:
                return "CONNECTING";
            case 3:
                return "PREPARE CONNECT";
            case 2:
                return "DISCONNECTED";
            case 1:
                return "DISCONNECTING";
            case 0:
                return "NO SESAME NEARBY";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Only success and failure get names, and every other GATT status gives an empty string rather
     * than stateName's UNKNOWN.
     */
    public static String gattStatusName(int gattStatus) {
        switch (gattStatus) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return "";
        }
    }

    /**
     * Matches the platform's BluetoothGatt profile constants, which are a separate code set from
     * stateName's, so the two must not be mixed; unmatched values give an empty string.
     */
    public static String connectionStateName(int connectionState) {
        switch (connectionState) {
            case BluetoothGatt.STATE_CONNECTED: return "CONNECTED";
            case BluetoothGatt.STATE_CONNECTING: return "CONNECTING";
            case BluetoothGatt.STATE_DISCONNECTING: return "DISCONNECTING";
            case BluetoothGatt.STATE_DISCONNECTED: return "DISCONNECTED";
            default: return "";
        }
    }

    public StateLabels(String id, String device, String ad, String Sesame_Model, String fireware, boolean reg, CredentialsHolder listener) {
        this.deviceId = id;
        this.deviceName = device;
        this.deviceAddress = ad;
        this.deviceModel = Sesame_Model;
        this.firmwareVersion=fireware;
        this.registered = reg;
        this.listener = listener;
    }

}
