/*
 * Adapts an API registration so that each request for a client returns the one client supplied at
 * construction instead of building a new one. Each connection callback it sees is recorded in a
 * registry. The instance registers itself with the inherited api manager while it is being
 * constructed. Sign-in clients are still built fresh from the stored settings and factory.
 */
package app.sesame;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.Api;

/**
 * Api client that hands out an already built client instead of building a new one.
 */
public final class ApiClientWrapper<O extends Api.ApiOptions> extends ApiClient3<O> {

  private final Api.Client listener;

  private final ListenerRegistry connectionCallbacks;

  private final com.google.android.gms.common.internal.ClientSettings clientListener;

  private final Api.AbstractClientBuilder<? extends SignInClient, SignInOptions> clientFactory;

  public ApiClientWrapper(Context context, Api<O> api,
      Looper looper,
      Api.Client listener,
      ListenerRegistry connectionCallbacks,
      com.google.android.gms.common.internal.ClientSettings clientSettings,
      Api.AbstractClientBuilder<? extends SignInClient, SignInOptions> clientFactory) {
    super(context, api, looper);
    this.listener = listener;
    this.connectionCallbacks = connectionCallbacks;
    this.clientListener = clientSettings;
    this.clientFactory = clientFactory;
    // This runs after all four fields are assigned, so any call the manager makes back into this
    // object already finds them set.
    apiManager.register(this);
  }

  @Override
  public final Api.Client createClient(Looper looper,
      ConnectionCallback<O> callback) {
    // The looper argument is ignored. Each call adds the callback to the registry and hands back
    // the same prebuilt client.
    connectionCallbacks.register(callback);
    return this.listener;
  }

  public final Api.Client getSettings() {
    return listener;
  }

  @Override
  public final SignInClient createSignInClient(Context context, Handler handler) {
    return new SignInClient(context, handler, clientListener, clientFactory);
  }
}
