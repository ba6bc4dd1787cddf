package app.sesame;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * The connecting state of a GoogleApiClient: it waits for every client's binding report and for the
 * sign-in, under the client's lock, before it hands the account and scopes on.
 */
abstract class QueryRunnerState implements TaskContext {
    /** Error code of a connection that needs the user to sign in. */
    private static final int SIGN_IN_REQUIRED = 4;

    final Lock lock;
    final ClientState parent;
    final SignInClient signInClient;
    AccountAccessor client;

    QueryRunnerState(ClientState parent, Lock lock, SignInClient signInClient) {
        this.parent = parent;
        this.lock = lock;
        this.signInClient = signInClient;
    }

    /** True when the failure only asks for a sign-in, which this state can start over. */
    static boolean access$5400(QueryRunnerState runnerState, ConnectionResult connectionResult) {
        return runnerState.signInClient != null && connectionResult.errorCode == SIGN_IN_REQUIRED;
    }

    abstract boolean isInState(int state);

    abstract void resetState();

    abstract void notifyListeners();

    abstract void handleFailure(ConnectionResult connectionResult);

    abstract void recordFailure(ConnectionResult connectionResult, Api<?> api, boolean autoResolve);

    abstract boolean canProceed();

    abstract void proceed();

    abstract Set<Scope> computeResult();

    abstract void onSignInResponse(ResponseData response);
}
