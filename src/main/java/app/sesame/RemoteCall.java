package app.sesame;

import android.os.RemoteException;

/**
 * Remote operation run against a client, holding a listener that release clears.
 */
public abstract class RemoteCall<A extends Api.Client, L> {
    private ListenerHandle<L> listener;

    // 클라이언트에 대해 원격 호출을 수행
    protected abstract void invoke(A client, TaskCompletion<Void> taskCompletionSource) throws RemoteException;

    /**
     * - 리스너 해제
     */
    public final void release() {
        // Throws if no listener was ever set.
        this.listener.clear();
    }
}
