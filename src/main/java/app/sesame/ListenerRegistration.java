package app.sesame;

import com.google.android.gms.common.api.Api;

/**
 * The registration of a listener with the client of an API.
 */
public abstract class ListenerRegistration<A extends Api.Client, L> {
}
