/*
 * Receives the outcome of binding to one API's service and feeds it into a query runner's state,
 * which is held only through a weak reference. Under the runner's lock, a report is acted on only
 * while the runner is in state 0. A failure is recorded with the API and the auto-resolve flag,
 * and the runner proceeds whenever it reports that it can.
 */
package app.sesame;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;
import com.google.android.gms.common.api.Api;

final class ServiceBindingCallback implements BindingReportListener {

  private final WeakReference<QueryRunnerState> ownerRef;
  private final Api<?> api;
  final boolean autoResolve;

  public ServiceBindingCallback(
      QueryRunnerState owner,
      Api<?> api,
      boolean autoResolveNeeded) {
    this.ownerRef = new WeakReference<>(owner);
    this.api = api;
    this.autoResolve = autoResolveNeeded;
  }

  @Override
  public final void onReportServiceBinding(ConnectionResult connectionResult) {
    QueryRunnerState runnerState = ownerRef.get();
    // If the runner has already been garbage-collected, the report is dropped silently.
    if (runnerState == null) {
      return;
    }
    Preconditions.checkState(Looper.myLooper() == runnerState.parent.apiClient
            .getLooper(),
        "onReportServiceBinding must be called on the GoogleApiClient handler thread");
    runnerState.lock.lock();
    try {
      if (!runnerState.isInState(0)) {
        return;
      }
      if (!connectionResult.isSuccess()) {
        runnerState.recordFailure(connectionResult, api, autoResolve);
      }
      if (runnerState.canProceed()) {
        runnerState.proceed();
      }
    } finally {
      runnerState.lock.unlock();
    }
  }
}
