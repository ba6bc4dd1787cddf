/*
 * Handler on a given looper that passes each message's Notifier to a ListenerHolder on that
 * looper's thread; only messages with what equal to 1 are accepted.
 */
package app.sesame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MessageHandler extends Handler {
    private ListenerHolder callback;

    public MessageHandler(ListenerHolder callback, Looper looper) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message msg) {
        Preconditions.checkState(msg.what == 1);
        // msg.obj must be a Notifier, or the cast throws.
        this.callback.deliver((Notifier) msg.obj);
    }
}
