package app.sesame;

import com.google.android.gms.common.api.Status;

/**
 * Receives the sign-in service's answer in this process and delivers its status as the result of the
 * waiting operation.
 */
final class SignInStatusCallbacks extends BaseStub implements SignInCallbacks {
    private final ApiResultOperation<Status> operation;

    SignInStatusCallbacks(ApiResultOperation<Status> operation) {
        this.operation = operation;
    }

    @Override
    public final void onStatus(Status status) {
        this.operation.deliverResult(status);
    }
}
