package app.sesame;

import android.app.Activity;

/**
 * Sets up a gateway's Wi-Fi again from its settings: the Wi-Fi list opens, and the chosen network
 * replaces the one the gateway holds.
 */
public final class GatewayResetter {
    private GatewayResetter() {
    }

    public static void reset(Activity activity, String gatewayId) {
        GatewayUnlockDialog.launchFromSettings(activity, gatewayId);
    }
}
