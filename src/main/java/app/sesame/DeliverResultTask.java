package app.sesame;

/**
 * Hands a sign-in answer to the connecting state, run on the client's thread while that state lasts.
 */
final class DeliverResultTask extends TaskBase {
    private final WeakResultForwarder forwarder;
    private final QueryRunnerState owner;
    private final ResponseData response;

    DeliverResultTask(WeakResultForwarder forwarder, TaskContext context, QueryRunnerState owner, ResponseData response) {
        super(context);
        this.forwarder = forwarder;
        this.owner = owner;
        this.response = response;
    }

    @Override
    public final void execute() {
        this.owner.onSignInResponse(this.response);
    }
}
