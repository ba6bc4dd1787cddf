/*
 * A queued lifecycle step reporting state 5; when run it ignores the passed delegate and calls
 * onResume on the host's impl.
 */
package app.sesame;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Resumes the delegate.
 */
final class ResumeTask implements PendingTask {
    private final DelegateHost<?> host;

    ResumeTask(DelegateHost<?> host) {
        this.host = host;
    }

    @Override
    public final int getState() {
        return 5;
    }

    @Override
    public final void execute(LifecycleDelegate delegate) {
        this.host.impl.onResume();
    }
}
