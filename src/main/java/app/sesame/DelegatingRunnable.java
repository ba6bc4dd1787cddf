/*
 * Adapts a ConnectionCallback to Runnable by forwarding run to the callback's execute.
 */
package app.sesame;

final class DelegatingRunnable implements Runnable {
    private ConnectionCallback target;

    DelegatingRunnable(ConnectionCallback callback) {
        this.target = callback;
    }

    @Override
    public final void run() {
        this.target.execute();
    }
}
