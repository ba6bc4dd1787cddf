package app.sesame;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * A lifecycle call kept until the delegate exists. The state orders the calls: 0 attach,
 * 1 create, 2 create view, 4 start, 5 resume and destroy.
 */
interface PendingTask {
    int getState();

    void execute(LifecycleDelegate delegate);
}
