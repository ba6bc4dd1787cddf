package app.sesame;

import com.facebook.FacebookException;

/**
 * Listener types of the sign-in flows.
 */
public final class Listeners {
    private Listeners() {
    }

    /**
     * Receives the outcome of a login request: the result on success, or the error that stopped it.
     */
    public interface ResultListener<T> {
        void onSuccess(T result);

        void onError(FacebookException error);
    }
}
