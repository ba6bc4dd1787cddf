/*
 * Binds the Google sign-in service through BaseClient, passing 91 and naming the service by its
 * start action and interface descriptor, and keeps the GoogleSignInOptions it was built with so
 * callers can read them through getRequestOptions.
 */
package app.sesame;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Client of the Google sign-in API: binds the sign-in service and keeps the options its calls are
 * made with.
 */
final class SignInClientImpl extends BaseClient<ISignInService> {
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.signin.internal.ISignInService";

    private final GoogleSignInOptions requestOptions;

    SignInClientImpl(Context context, Looper looper, ClientSettings clientSettings, GoogleSignInOptions options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
        super(context, looper, 91, clientSettings, connectionCallbacks, failedListener);
        this.requestOptions = options;
    }

    GoogleSignInOptions getRequestOptions() {
        return this.requestOptions;
    }

    @Override
    protected String getServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected ISignInService createServiceInterface(IBinder iBinder) {
        IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
        // A binder from this process yields its own ISignInService object directly; anything else,
        // including a local object of another type, is wrapped in a SignInServiceProxy.
        return local instanceof ISignInService ? (ISignInService) local : new SignInServiceProxy(iBinder);
    }
}
