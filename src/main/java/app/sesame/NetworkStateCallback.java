/*
 * Forwards network gains and losses for the internet request made in SesameApplication.onCreate to
 * onNetworkStateChanged. That method rechecks availability itself, so onAvailable and onLost take
 * the same path, each after its base callback.
 */
package app.sesame;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    private SesameApplication owner;

    NetworkStateCallback(SesameApplication owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        SesameApplication.onNetworkStateChanged(owner);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        SesameApplication.onNetworkStateChanged(owner);
    }
}
