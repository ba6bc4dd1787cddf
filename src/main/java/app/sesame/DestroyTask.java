/*
 * Runs onDestroy on the host's implementation, taken from the host given at construction rather
 * than from the delegate argument; getState reports 5 for it.
 */
package app.sesame;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Destroys the delegate.
 */
final class DestroyTask implements PendingTask {
    private final DelegateHost<?> host;

    DestroyTask(DelegateHost<?> host) {
        this.host = host;
    }

    @Override
    public final int getState() {
        return 5;
    }

    @Override
    public final void execute(LifecycleDelegate delegate) {
        this.host.impl.onDestroy();
    }
}
