/*
 * A queued lifecycle step. When it runs, it passes the activity, its attributes and the saved
 * state to the host's implementation through onInflate.
 */
package app.sesame;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Hands the activity and its attributes to the delegate.
 */
final class AttachTask implements PendingTask {
    private final DelegateHost<?> host;
    private final Activity activity;
    private final Bundle attributes;
    private final Bundle savedInstanceState;

    AttachTask(DelegateHost<?> host, Activity activity, Bundle attributes, Bundle savedInstanceState) {
        this.host = host;
        this.activity = activity;
        this.attributes = attributes;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public final int getState() {
        // State 0 is the lifecycle state this step belongs to.
        return 0;
    }

    @Override
    public final void execute(LifecycleDelegate delegate) {
        // The call goes to host.impl; the delegate passed in is not used.
        this.host.impl.onInflate(this.activity, this.attributes, this.savedInstanceState);
    }
}
