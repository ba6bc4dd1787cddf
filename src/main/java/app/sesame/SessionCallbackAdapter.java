/*
 * Exposes a ClientConnection through ClientCallbacks2: it reports ready exactly while the
 * connection says it is connected, and offers no extras.
 */
package app.sesame;

import android.os.Bundle;

final class SessionCallbackAdapter implements ClientCallbacks2 {

    private ClientConnection delegate;

    SessionCallbackAdapter(ClientConnection delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean isReady() {
        return this.delegate.isConnected();
    }

    @Override
    public final Bundle getExtras() {
        return null;
    }
}
