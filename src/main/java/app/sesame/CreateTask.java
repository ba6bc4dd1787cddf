/*
 * A lifecycle call queued under state 4 until the delegate exists; it then calls onStart on it.
 */
package app.sesame;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Starts the delegate.
 */
final class CreateTask implements PendingTask {
    private final DelegateHost<?> host;

    CreateTask(DelegateHost<?> host) {
        this.host = host;
    }

    @Override
    public final int getState() {
        return 4;
    }

    /**
     * Calls host.impl rather than the delegate argument. DelegateReadyCallback sets impl before
     * replaying the queue, so the two are the same there.
     */
    @Override
    public final void execute(LifecycleDelegate delegate) {
        this.host.impl.onStart();
    }
}
