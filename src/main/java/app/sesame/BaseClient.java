/*
 * Binds the service a Play services API's action names and keeps the binder interface built from
 * it. connect starts the bind, onServiceConnected stores the interface the subclass builds and
 * calls onConnected, and onServiceDisconnected or onDisconnected drop it. Whether the client
 * counts as connected is read only from whether an interface is stored, and getService hands that
 * interface out only then.
 */
package app.sesame;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Set;

/**
 * Client of one Google Play services API: binds the service that the API's action names and keeps its
 * binder interface while connected. The looper, service id and settings are the ones Play services
 * would be told of; a bound service here needs none of them.
 */
public abstract class BaseClient<T extends IInterface> implements Api.Client, ServiceConnection {
    /** Error code when no service answers the API's action. */
    private static final int SERVICE_MISSING = 1;
    /**
     * State codes for setServiceState; only STATE_CONNECTED keeps the given interface, so any
     * other value leaves the client disconnected.
     */
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTED = 4;

    private final Context context;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private final GoogleApiClient.OnConnectionFailedListener failedListener;
    /**
     * Interface of the bound service; isConnected and getService both judge the connection by
     * whether this is null.
     */
    private T service;
    /**
     * Whether bindService succeeded, so onDisconnected unbinds only a connection that was actually
     * made.
     */
    private boolean bound;

    protected BaseClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
    }

    protected abstract String getServiceAction();

    protected abstract String getServiceDescriptor();

    /**
     * Called from onServiceConnected with the service's binder; a null result leaves the client
     * disconnected even though onConnected still fires.
     */
    protected abstract T createServiceInterface(IBinder iBinder);

    protected void setServiceState(int state, T service) {
        this.service = state == STATE_CONNECTED ? service : null;
    }

    @Override
    public void connect() {
        // The intent is limited to the Google Play services package, so only a service there can
        // answer the action.
        Intent intent = new Intent(getServiceAction()).setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
        this.bound = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        // A false return means nothing could be bound, and the failure listener, if any, hears
        // SERVICE_MISSING at once; success is reported later, through onServiceConnected.
        if (!this.bound && this.failedListener != null) {
            this.failedListener.onConnectionFailed(new ConnectionResult(SERVICE_MISSING));
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        setServiceState(STATE_CONNECTED, createServiceInterface(binder));
        if (this.connectionCallbacks != null) {
            // No connection hint bundle is passed to the callbacks.
            this.connectionCallbacks.onConnected(null);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        setServiceState(STATE_DISCONNECTED, null);
        if (this.connectionCallbacks != null) {
            this.connectionCallbacks.onConnectionSuspended(1);
        }
    }

    @Override
    public boolean isConnected() {
        return this.service != null;
    }

    @Override
    public void onDisconnected() {
        // bound is cleared before unbinding, so a second call does not unbind again; the stored
        // interface is dropped either way.
        if (this.bound) {
            this.bound = false;
            this.context.unbindService(this);
        }
        setServiceState(STATE_DISCONNECTED, null);
    }

    /** The bound service stands for the account and scopes; an unbound client binds it first. */
    @Override
    public void getRemoteService(AccountAccessor accountAccessor, Set<Scope> scopes) {
        // An unbound client starts the bind and returns without waiting for it, so the outcome
        // arrives through the connection callbacks.
        if (!isConnected()) {
            connect();
        }
    }

    public final T getService() {
        // Throws rather than returning null, so a call made before onServiceConnected fails with a
        // clear message.
        if (this.service == null) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        return this.service;
    }
}
