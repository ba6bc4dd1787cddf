package app.sesame;

import android.os.Bundle;

/**
 * Tells a client's event manager whether the client is ready, and with which connection extras.
 */
interface ClientCallbacks2 {
    boolean isReady();

    Bundle getExtras();
}
