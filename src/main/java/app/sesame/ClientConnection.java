package app.sesame;

import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * The inside of a GoogleApiClient: the clients of its APIs, the operations waiting for a connection and
 * the scopes granted to it.
 */
final class ClientConnection {
    final Queue<BaseApiOperation<?, ?>> pending = new LinkedList<>();
    Set<Scope> scopes = Collections.emptySet();
    private final Looper looper;
    private final ClientState state;

    ClientConnection(Looper looper, Map<Api.ClientKey<?>, Api.Client> clients) {
        this.looper = looper;
        this.state = new ClientState(this, clients);
    }

    Looper getLooper() {
        return this.looper;
    }

    void connect() {
        this.state.connect();
    }

    void disconnect() {
        for (Api.Client client : this.state.callbacks.values()) {
            client.onDisconnected();
        }
        this.scopes = Collections.emptySet();
    }

    boolean isConnected() {
        for (Api.Client client : this.state.callbacks.values()) {
            if (!client.isConnected()) {
                return false;
            }
        }
        return !this.state.callbacks.isEmpty();
    }

    /**
     * Once the helper client is connected, the default account is cleared by reconnecting it; a
     * connected client reconnects too, and the callback hears the outcome.
     */
    static void onApiClientConnected(ClientConnection connection, GoogleApiClient apiClient, ResultSource.StatusCallback callback, boolean disconnectAfter) {
        apiClient.clearDefaultAccountAndReconnect();
        if (connection.isConnected()) {
            connection.disconnect();
            connection.connect();
        }
        callback.onResult(new Status(0, null));
        if (disconnectAfter) {
            apiClient.disconnect();
        }
    }
}
