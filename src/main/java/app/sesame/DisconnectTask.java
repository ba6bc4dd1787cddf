/*
 * Runnable that, when run, sends a ConnectionResult with status 4 through the owner's dispatcher.
 */
package app.sesame;

import com.google.android.gms.common.ConnectionResult;

final class DisconnectTask implements Runnable {
    private ActionHost owner;

    DisconnectTask(ActionHost owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        owner.dispatcher.dispatch(new ConnectionResult(4));
    }
}
