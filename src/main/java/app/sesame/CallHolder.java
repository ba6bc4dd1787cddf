/*
 * Holds one listener registration and one remote call, both typed against a Play Services API
 * client.
 */
package app.sesame;

import com.google.android.gms.common.api.Api;

public final class CallHolder {
    public ListenerRegistration<Api.Client, ?> listener;
    public RemoteCall<Api.Client, ?> call;
}
