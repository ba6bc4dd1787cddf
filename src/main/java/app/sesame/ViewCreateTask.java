/*
 * A deferred step that, once run with a delegate, fills the placeholder frame with the view that
 * host.impl creates. The inflater, container and saved state are kept from the moment the step was
 * queued.
 */
package app.sesame;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Puts the delegate's view into the frame returned earlier in its place.
 */
final class ViewCreateTask implements PendingTask {
    private final DelegateHost<?> host;
    private final FrameLayout frame;
    private final LayoutInflater inflater;
    private final ViewGroup container;
    private final Bundle savedInstanceState;

    ViewCreateTask(DelegateHost<?> host, FrameLayout frame, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.host = host;
        this.frame = frame;
        this.inflater = inflater;
        this.container = container;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public final int getState() {
        return 2;
    }

    @Override
    public final void execute(LifecycleDelegate delegate) {
        // Clearing first keeps the frame to a single created view, even if this step runs more
        // than once on the same frame.
        this.frame.removeAllViews();
        this.frame.addView(this.host.impl.onCreateView(this.inflater, this.container, this.savedInstanceState));
    }
}
