/*
 * Carries a ConnectionResult so that running the task later passes it to the owner's callback
 * through onResult.
 */
package app.sesame;

import com.google.android.gms.common.ConnectionResult;

final class DeferredCommandTask extends app.sesame.TaskBase {
    
    private CommandOwner owner;

    private ConnectionResult action;

    DeferredCommandTask(CommandOwner owner, TaskContext context, ConnectionResult action) {
        super(context);
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void execute() {
        owner.callback.onResult(action);
    }
}
