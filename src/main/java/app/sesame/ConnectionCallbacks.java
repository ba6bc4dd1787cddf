/*
 * Routes connection events to the owning connection manager and holds the owner's lock for each
 * one. Suspension works in two steps. A suspension while a connected sign-in client exists only
 * sets the flag and forwards the cause. The next one, or any suspension with no connected sign-in
 * client, clears the flag and lets the owner handle it.
 */
package app.sesame;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionCallbacks implements ConnectionEvents {

  private ConnectionManager owner;

  ConnectionCallbacks(ConnectionManager client) {
    owner = client;
  }

  @Override
  public final void onConnectionSuspended(int cause, boolean userStopped) {
    owner.lock.lock();
    try {
      if (owner.signInSuspended
          || owner.signInClient == null
          || !owner.signInClient.isConnected()) {
        owner.signInSuspended = false;
        owner.handleSuspended(cause, userStopped);
      } else {
        owner.signInSuspended = true;
        owner.callbacks.onSuspended(cause);
      }
    } finally {
      owner.lock.unlock();
    }
  }

  @Override
  public final void onConnectionFailed(ConnectionResult connectionResult) {
    owner.lock.lock();
    try {
      owner.connectionResult = connectionResult;
      owner.updateState();
    } finally {
      owner.lock.unlock();
    }
  }

  @Override
  public final void onConnected(Bundle connectionHint) {
    owner.lock.lock();
    try {
      owner.storeConnectionHint(connectionHint);
      // Success and failure both store a result and then call updateState, so the owner picks its
      // next step from connectionResult.
      owner.connectionResult = ConnectionResult.RESULT_SUCCESS;
      owner.updateState();
    } finally {
      owner.lock.unlock();
    }
  }
}
