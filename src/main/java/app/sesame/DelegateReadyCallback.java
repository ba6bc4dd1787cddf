package app.sesame;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Takes the delegate once it exists and replays the queued lifecycle calls on it, in order.
 */
final class DelegateReadyCallback<T extends LifecycleDelegate> implements ResultCallback3<T> {
    private final DelegateHost<T> host;

    DelegateReadyCallback(DelegateHost<T> host) {
        this.host = host;
    }

    @Override
    public final void onResult(T delegate) {
        this.host.impl = delegate;
        if (this.host.pendingTasks != null) {
            for (PendingTask task : this.host.pendingTasks) {
                task.execute(delegate);
            }
            this.host.pendingTasks.clear();
        }
        this.host.savedState = null;
    }
}
