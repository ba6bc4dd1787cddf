package app.sesame;

import android.os.RemoteException;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Remote operation run against a client, holding a listener that release clears.
 */
public abstract class RemoteCall<A extends Api.Client, L> {
    private ListenerHolder<L> listener;

    // 클라이언트에 대해 원격 호출을 수행
    protected abstract void invoke(A client, TaskCompletionSource<Void> taskCompletionSource) throws RemoteException;

    /**
     * - 리스너 해제
     */
    public final void release() {
        // Does nothing if no listener was ever set.
        if (this.listener != null) {
            this.listener.clear();
        }
    }
}
