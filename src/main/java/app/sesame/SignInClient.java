package app.sesame;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Client of the internal sign-in API that a GoogleApiClient signs in through before its other clients
 * are handed the account.
 */
final class SignInClient extends BaseClient<IInterface> {
    private static final String DESCRIPTOR = "com.google.android.gms.signin.internal.ISignInService";
    /** Error code of a sign-in that needs the user. */
    private static final int SIGN_IN_REQUIRED = 4;

    private final SignInOptions options;

    SignInClient(Context context, Looper looper, boolean requireAccount, ClientSettings clientSettings, SignInOptions options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
        super(context, looper, 44, clientSettings, connectionCallbacks, failedListener);
        this.options = options;
    }

    /** The sign-in of an API client, on the handler's thread and with the default options. */
    SignInClient(Context context, Handler handler, ClientSettings clientSettings,
            Api.AbstractClientBuilder<? extends SignInClient, SignInOptions> clientBuilder) {
        this(context, handler.getLooper(), true, clientSettings, SignInOptions.DEFAULT, null, null);
    }

    /** Signs in and answers through the callbacks: success once the service is bound, else sign-in required. */
    void signIn(ResponseCallback callbacks) {
        try {
            callbacks.onEvent(new ResponseData(isConnected() ? ConnectionResult.RESULT_SUCCESS : new ConnectionResult(SIGN_IN_REQUIRED)));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String getServiceAction() {
        return "com.google.android.gms.signin.service.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected IInterface createServiceInterface(final IBinder iBinder) {
        IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
        if (local != null) {
            return local;
        }
        return new IInterface() {
            @Override
            public IBinder asBinder() {
                return iBinder;
            }
        };
    }
}
