/*
 * Brings a newly registered LifecycleCallback up to the stage recorded in ServiceState.level by
 * calling its methods in order, one per level reached.
 */
package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/** Replays the lifecycle stages reached so far onto a callback. */
final class LifecycleDispatcher implements Runnable {
  private ServiceState holder;
  private LifecycleCallback callback;
  private String bundleKey;

  LifecycleDispatcher(ServiceState serviceState, LifecycleCallback callback, String bundleKey) {
    this.holder = serviceState;
    this.callback = callback;
    this.bundleKey = bundleKey;
  }

  @Override // java.lang.Runnable
  public final void run() {
    Bundle bundle;
    // Each threshold adds one call, so level 3 yields onCreate, onStart and onResume, and level 0
    // calls nothing. onCreate receives the Bundle stored under bundleKey, or null when there is no
    // provider.
    if (this.holder.level > 0) {
      LifecycleCallback callback = this.callback;
      if (this.holder.bundleProvider != null) {
        bundle = this.holder.bundleProvider.getBundle(this.bundleKey);
      } else {
        bundle = null;
      }
      callback.onCreate(bundle);
    }
    if (this.holder.level >= 2) {
      this.callback.onStart();
    }
    if (this.holder.level >= 3) {
      this.callback.onResume();
    }
    if (this.holder.level >= 4) {
      this.callback.onStop();
    }
    if (this.holder.level >= 5) {
      this.callback.onDestroy();
    }
  }
}
