/*
 * A lifecycle call queued under state 1 that keeps the Bundle given when it was queued and later
 * passes it to the delegate's onCreate.
 */
package app.sesame;

import android.os.Bundle;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Creates the delegate with the saved state.
 */
final class CreateWithStateTask implements PendingTask {
    private final DelegateHost<?> host;
    private final Bundle savedInstanceState;

    CreateWithStateTask(DelegateHost<?> host, Bundle savedInstanceState) {
        this.host = host;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public final int getState() {
        return 1;
    }

    /**
     * Uses host.impl, which DelegateReadyCallback sets before it runs the queued tasks.
     */
    @Override
    public final void execute(LifecycleDelegate delegate) {
        this.host.impl.onCreate(this.savedInstanceState);
    }
}
