package app.sesame;

import java.util.ArrayList;

/**
 * Runs after the dispatcher finishes and hands the computed result to every sign-in listener.
 */
final class BaseTaskRunner extends BaseTask {
    private Dispatcher owner;
    private final ArrayList<ClientApi.SignInCallbacks> listeners;

    public BaseTaskRunner(Dispatcher dispatcher, ArrayList<ClientApi.SignInCallbacks> arrayList) {
        super(dispatcher);
        this.owner = dispatcher;
        this.listeners = arrayList;
    }

    @Override
    public final void run() {
        Dispatcher dispatcher = this.owner;
        Transition transition = this.owner.state.transition;
        // The result is stored on the transition before any listener runs, so each listener sees
        // the same value.
        transition.result = dispatcher.computeResult();
        ArrayList<ClientApi.SignInCallbacks> list = this.listeners;
        // The size is read once, so listeners added to the list during delivery are not called in
        // this run.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            list.get(i).deliver(this.owner.client, this.owner.state.transition.result);
        }
    }
}
