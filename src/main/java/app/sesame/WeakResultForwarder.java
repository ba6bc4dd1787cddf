/*
 * Response callback that holds its QueryRunnerState only weakly. While that state is still
 * reachable, each result is handed on by enqueuing a DeliverResultTask on its parent.
 */
package app.sesame;

import java.lang.ref.WeakReference;

final class WeakResultForwarder extends ResponseCallback {
    private final WeakReference<QueryRunnerState> ownerRef;

    WeakResultForwarder(QueryRunnerState dispatcher) {
        this.ownerRef = new WeakReference<>(dispatcher);
    }

    @Override
    public final void onEvent(ResponseData result) {
        QueryRunnerState dispatcher = this.ownerRef.get();
        // Once the state has been garbage-collected, results are dropped without any delivery.
        if (dispatcher != null) {
            dispatcher.parent.enqueue(new DeliverResultTask(this, dispatcher, dispatcher, result));
        }
    }
}
