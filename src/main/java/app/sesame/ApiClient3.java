package app.sesame;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import java.util.concurrent.Executor;

/**
 * One API as an app uses it: the API, the context and looper its client runs on, and the manager it
 * is registered with.
 */
public abstract class ApiClient3<O extends Api.ApiOptions> {
    protected final Owner apiManager;
    private final Context context;
    private final Api<O> api;
    private final Looper looper;

    protected ApiClient3(Context context, Api<O> api, Looper looper) {
        this.context = context;
        this.api = api;
        this.looper = looper;
        this.apiManager = Owner.getInstance();
    }

    public abstract Api.Client createClient(Looper looper, ConnectionCallback<O> callback);

    public abstract SignInClient createSignInClient(Context context, Handler handler);

    /** How failures of the API's calls are mapped, and the account and looper its calls use. */
    public static final class ClientSettings {
        final ApiExceptionMapper exceptionMapper;
        final Account account;
        final Looper looper;
        final Executor executor;

        ClientSettings(ApiExceptionMapper exceptionMapper, Account account, Looper looper, Executor executor) {
            this.exceptionMapper = exceptionMapper;
            this.account = account;
            this.looper = looper;
            this.executor = executor;
        }
    }
}
