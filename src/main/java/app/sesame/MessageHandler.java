package app.sesame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MessageHandler extends Handler {
    private CallbackHolder callback;

    public MessageHandler(CallbackHolder callback, Looper looper) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Only messages with what equal to 1 are expected; anything else fails the state check.
        ArgumentChecks.checkState(msg.what == 1);
        // msg.obj must be a CallbackNotifier, or the cast throws.
        this.callback.deliver((CallbackNotifier) msg.obj);
    }
}
