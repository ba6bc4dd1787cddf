/*
 * Runs connect and disconnect requests for a ClientConnection on the thread of the given Looper,
 * so callers can post message 1 or 2 from any thread; any other id is only logged as a warning.
 */
package app.sesame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ClientMessageHandler extends Handler {

    private ClientConnection client;

    ClientMessageHandler(ClientConnection client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            case 1:
                this.client.connect();
                break;
            case 2:
                this.client.disconnect();
                break;
            default:
                int what = msg.what;
                Log.w("GoogleApiClientImpl", (new StringBuilder(31)).append("Unknown message id: ").append(what).toString());
        }

    }
}
