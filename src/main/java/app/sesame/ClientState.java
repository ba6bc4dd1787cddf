package app.sesame;

import android.os.Handler;

import com.google.android.gms.common.api.Api;

import java.util.Map;

/**
 * The clients of a GoogleApiClient's APIs, keyed by API, and the thread its tasks run on.
 */
final class ClientState {
    final ClientConnection apiClient;
    final Map<Api.ClientKey<?>, Api.Client> callbacks;
    private final Handler handler;

    ClientState(ClientConnection apiClient, Map<Api.ClientKey<?>, Api.Client> callbacks) {
        this.apiClient = apiClient;
        this.callbacks = callbacks;
        this.handler = new Handler(apiClient.getLooper());
    }

    void connect() {
        for (Api.Client client : this.callbacks.values()) {
            client.connect();
        }
    }

    /** Runs the task on the client's thread. */
    void enqueue(final TaskBase task) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    /** A task's failure is thrown again on the client's thread, so it is not lost. */
    void onFailure(final RuntimeException e) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                throw e;
            }
        });
    }
}
