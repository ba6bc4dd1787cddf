/*
 * Shows the fragment's message view by posting its showRunnable to that view's queue.
 */
package app.sesame;

final class ShowMessageRunnable implements Runnable {
    private LockCtrlFragment fragment;

    ShowMessageRunnable(LockCtrlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        ContentView view = fragment.messageView;
        view.post(view.showRunnable);
    }
}
