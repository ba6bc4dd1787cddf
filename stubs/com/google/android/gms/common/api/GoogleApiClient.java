// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not served on
// Maven Central). No Play services run here: the client keeps the APIs it was built with and reports
// its connection to its callbacks on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the APIs and listeners it was built with and tracks a connected flag without contacting
 * any service.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions> api) {
            this.apis.put(api, null);
            return this;
        }

        public Builder addApi(Api<?> api, Object options) {
            this.apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListeners.add(listener);
            return this;
        }

        /**
         * Builds even with no API added, where Play services' builder throws.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this.context, this.apis, this.connectionCallbacks, this.failedListeners);
        }
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    GoogleApiClient(Context context, Map<Api<?>, Object> apis, List<ConnectionCallbacks> connectionCallbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.apis = new LinkedHashMap<>(apis);
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Only sets the flag and posts onConnected(null) to each callback on the main looper, skipped
     * if the client is disconnected when it runs; failure listeners are never called.
     */
    public void connect() {
        if (this.connected) {
            return;
        }
        this.connected = true;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!GoogleApiClient.this.connected) {
                    return;
                }
                for (ConnectionCallbacks callbacks : GoogleApiClient.this.connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public ConnectionResult blockingConnect() {
        this.connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        this.connected = false;
    }

    public boolean isConnected() {
        return this.connected;
    }
}
