/*
 * Wraps a listener so that notifications go through a message handler built over a given Looper.
 * notifyListener posts the Notifier as message 1 to that handler, which holds this holder. deliver
 * hands the current listener to the Notifier, or reports failure once clear has dropped it.
 */
package app.sesame;

import android.os.Looper;
import android.os.Message;

public final class ListenerHolder<L> {
    private final MessageHandler handler;
    /**
     * Volatile so that a clear from any thread is seen by the next deliver.
     */
    private volatile L listener;
    private final ListenerKey<L> listenerKey;

    /**
     * 构造函数
     *
     * @param looper 消息处理的线程循环
     * @param listener 监听器类型的对象，封装进本holder
     * @param listenerKey 监听器的主键，封装进本holder
     */
    ListenerHolder(Looper looper, L listener, String listenerKey) {
        this.handler = new MessageHandler(this, looper);
        this.listener = Preconditions.checkNotNull(listener, "Listener must not be null");
        this.listenerKey = new ListenerKey<>(listener, Preconditions.checkNotEmpty(listenerKey));
    }

    public final ListenerKey<L> getListenerKey() {
        return this.listenerKey;
    }

    public final void notifyListener(Notifier<? super L> notifier) {
        Preconditions.checkNotNull(notifier, "Notifier must not be null");
        Message message = this.handler.obtainMessage(1, notifier);
        this.handler.sendMessage(message);
    }

    final void deliver(Notifier<? super L> notifier) {
        // Read once into a local so that a concurrent clear cannot null it between the check and
        // the call.
        L listener = this.listener;
        if (listener == null) {
            notifier.onFailure();
            return;
        }
        try {
            notifier.deliver(listener);
        } catch (RuntimeException e) {
            notifier.onFailure();
            // The notifier learns of the failure before the exception is rethrown to the caller.
            throw e;
        }
    }

    public final void clear() {
        this.listener = null;
    }
}
