// Stand-in for Google Play services' com.google.android.gms.security.ProviderInstaller (not served on
// Maven Central). No Play services run here, so there is no newer security provider to install: the
// platform's providers stay, and the listener hears on the main looper that they are in place.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class ProviderInstaller {
    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    private ProviderInstaller() {
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        if (listener == null) {
            throw new NullPointerException("Listener must not be null");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProviderInstalled();
            }
        });
    }
}
