package app.sesame;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the session service the start prepares (its host is not in the code): the client
 * keeps this installation's session and stores it when refreshed.
 */
public final class SyncTask {
    public final Client client;

    public SyncTask(Context context) {
        client = new Client(context.getSharedPreferences("SyncSession", Context.MODE_PRIVATE));
    }

    public static final class Client {
        private final SharedPreferences store;
        private String session;

        Client(SharedPreferences store) {
            this.store = store;
        }

        public void setSession(String session) {
            this.session = session;
        }

        public String getSession() {
            return session;
        }

        /** Stores the current session with the time it was refreshed. */
        public void refresh() {
            store.edit().putString("session", session).putLong("refreshed", System.currentTimeMillis()).apply();
        }

        public void disconnect() {
            session = null;
        }
    }
}
