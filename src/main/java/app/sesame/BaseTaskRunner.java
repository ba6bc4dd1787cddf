/*
 * Task that first stores the owner's computed result as the scopes of the parent's apiClient, then
 * passes the owner's client and those scopes to getRemoteService on each listed Api.Client, in
 * list order.
 */
package app.sesame;

import java.util.ArrayList;
import com.google.android.gms.common.api.Api;

final class BaseTaskRunner extends BaseTask {
    private QueryRunnerState owner;
    private final ArrayList<Api.Client> listeners;

    public BaseTaskRunner(QueryRunnerState dispatcher, ArrayList<Api.Client> arrayList) {
        super(dispatcher);
        this.owner = dispatcher;
        this.listeners = arrayList;
    }

    @Override
    protected final void doWork() {
        QueryRunnerState dispatcher = this.owner;
        ClientConnection transition = this.owner.parent.apiClient;
        // Must run before the loop, which reads these scopes back from the same apiClient.
        transition.scopes = dispatcher.computeResult();
        ArrayList<Api.Client> list = this.listeners;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            list.get(i).getRemoteService(this.owner.client, this.owner.parent.apiClient.scopes);
        }
    }
}
