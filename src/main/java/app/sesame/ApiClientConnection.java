/*
 * connect() delegates to the owning ClientState, which holds the pending operation list, the
 * per-API clients and the scopes this state works on.
 */
package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Result;

import java.util.Collections;
import com.google.android.gms.common.api.Api;

/**
 * Connection state before the client has connected: enqueue only queues operations and execute
 * always throws.
 */
public final class ApiClientConnection implements TaskContext
{
    private final ClientState client;
    
    public ApiClientConnection(final ClientState client) {
        this.client = client;
    }
    
    @Override
    public final void onConnectionSuspended(final int i) {
    }
    
    @Override
    public final <A extends Api.ApiOptions, T extends BaseApiOperation<? extends Result, A>> T execute(final T t) {
        // Callers must use enqueue until connected, because synchronous execution is refused here.
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
    
    @Override
    public final void connect() {
        this.client.connect();
    }
    
    @Override
    public final void onConnected(final Bundle bundle) {
    }
    
    @Override
    public final void onConnectionFailed(final ConnectionResult connectionResult, final Api<?> api, final boolean b) {
    }
    
    @Override
    public final <A extends Api.ApiOptions, R extends Result, T extends BaseApiOperation<R, A>> T enqueue(final T e) {
        // The operation is returned unchanged, so the caller keeps a handle to it while it sits in
        // the pending list.
        final ClientState client = this.client;
        client.apiClient.pending.add(e);
        return e;
    }
    
    @Override
    public final boolean isConnected() {
        return false;
    }
    
    @Override
    public final void disconnect() {
        // Each registered Api.Client is told it was disconnected before the scopes are reset to an
        // empty set.
        for (final Api.Client callbacks : this.client.callbacks.values()) {
            callbacks.onDisconnected();
        }
        this.client.apiClient.scopes = Collections.emptySet();
    }
}
