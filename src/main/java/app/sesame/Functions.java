package app.sesame;

import java.util.UUID;

/**
 * Session helpers of the start.
 */
public final class Functions {
    private Functions() {
    }

    /** Gives the task's client a new anonymous session, one not bound to any user. */
    public static void fetchAnonymousSession(SyncTask task) {
        task.client.setSession("anonymous-" + UUID.randomUUID());
    }
}
