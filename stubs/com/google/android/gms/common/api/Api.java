// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served on Maven Central):
// names one API that a GoogleApiClient is built with, and the client types that serve an API.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.sesame.AccountAccessor;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
    }

    /** Marker of the listeners an API hands its events to. */
    public interface Listener {
    }

    /** A connection to the service behind one API. */
    public interface Client {
        void connect();

        boolean isConnected();

        void onDisconnected();

        /** Asks the service for its remote side on behalf of the given account and scopes. */
        void getRemoteService(AccountAccessor accountAccessor, Set<Scope> scopes);
    }

    /** Identifies the client of one API within a GoogleApiClient. */
    public static final class ClientKey<C extends Client> {
    }

    /** Builds the client of an API from its options. */
    public abstract static class AbstractClientBuilder<T extends Client, O> {
        public abstract T buildClient(Context context, Looper looper, ClientSettings clientSettings, O options,
                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener failedListener);

        /** The scopes the options ask for without naming them; none unless a builder says otherwise. */
        public List<Scope> getImpliedScopes(O options) {
            return Collections.emptyList();
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
