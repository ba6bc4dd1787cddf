package app.sesame;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API manager: keeps every registered API and the connection of each API's client, and runs their
 * work on its handler.
 */
final class Owner {
    private static Owner instance;

    final Map<Api.ClientKey<?>, ConnectionCallback<?>> clients = new ConcurrentHashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<ApiClient3<?>> apis = ConcurrentHashMap.newKeySet();

    static synchronized Owner getInstance() {
        if (instance == null) {
            instance = new Owner();
        }
        return instance;
    }

    void register(ApiClient3<?> api) {
        this.apis.add(api);
    }
}
