/*
 * Client that binds to a remote common service through BaseClient. It supplies the start action
 * and the interface descriptor, and turns the bound IBinder into a CommonService.
 */
package app.sesame;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class CommonServiceClient extends BaseClient {
    public CommonServiceClient(Context context, Looper looper, ClientSettings clientSettings, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 39, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder gives no service interface instead of a proxy that wraps nothing.
        if (iBinder == null) {
            return null;
        }
        // In the same process, queryLocalInterface returns the local CommonService, which is used
        // directly. Otherwise calls go across the binder through a CommonServiceProxy.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
        return (queryLocalInterface instanceof CommonService) ? (CommonService) queryLocalInterface : new CommonServiceProxy(iBinder);
    }

    @Override
    public final String getServiceAction() {
        return "com.google.android.gms.common.service.START";
    }

    @Override
    public final String getServiceDescriptor() {
        // Must equal the descriptor queried in createServiceInterface, or local lookups would
        // never match.
        return "com.google.android.gms.common.internal.service.ICommonService";
    }
}
