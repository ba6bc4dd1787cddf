/*
 * BaseClient subclass in which each of the four overrides and getOptions throws NoSuchMethodError
 * when called; only the constructor runs normally.
 */
package app.sesame;

import android.os.IBinder;
import android.os.IInterface;
import com.google.android.gms.common.api.Api;

public final class RemoteServiceClient<T extends IInterface> extends BaseClient<T> {

    @Override
    protected final String getServiceAction() {
        throw new NoSuchMethodError();
    }

    @Override
    protected final String getServiceDescriptor() {
        throw new NoSuchMethodError();
    }

    @Override
    protected final T createServiceInterface(IBinder iBinder) {
        throw new NoSuchMethodError();
    }

    @Override
    protected final void setServiceState(int i, T t) {
        throw new NoSuchMethodError();
    }

    public static Api.ClientKey getOptions() {
        throw new NoSuchMethodError();
    }

    protected RemoteServiceClient() {
        // Every argument passed to the superclass is null or zero.
        super(null, null, 0, null, null, null);
    }
}
