/*
 * Binds the location manager service. The binding uses the action in getServiceAction, and the
 * service interface is resolved under DESCRIPTOR. BaseClient receives the looper, the settings and
 * both connection callbacks.
 */
package app.sesame;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Client of the location API: binds the location manager service under the given tag.
 */
final class LocationServiceClient extends BaseClient<IInterface> {
    private static final String DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService";

    private final String tag;

    LocationServiceClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener, String tag, ClientSettings clientSettings) {
        super(context, looper, 23, clientSettings, connectionCallbacks, failedListener);
        this.tag = tag;
    }

    @Override
    protected String getServiceAction() {
        // This action is the intent action used to find and bind the service.
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected IInterface createServiceInterface(IBinder iBinder) {
        // Looks up the interface on the binder under the same DESCRIPTOR constant that
        // getServiceDescriptor returns, so both use one name.
        return iBinder.queryLocalInterface(DESCRIPTOR);
    }
}
