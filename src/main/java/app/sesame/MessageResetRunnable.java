/*
 * Hides the fragment's message view by posting its hideRunnable; showRemoveDialog schedules this
 * ten seconds later.
 */
package app.sesame;

final class MessageResetRunnable implements Runnable {
    private LockCtrlFragment fragment;

    MessageResetRunnable(LockCtrlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        ContentView view = fragment.messageView;
        view.post(view.hideRunnable);
    }
}
