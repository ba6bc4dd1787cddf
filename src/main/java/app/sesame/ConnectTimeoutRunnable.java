/*
 * Delayed check run 10 s after a reconnect attempt: if the progress view still shows the
 * connecting message and no device link is ready, the activity reports the connection as failed.
 */
package app.sesame;

import co.elvotor.sesame.R;

final class ConnectTimeoutRunnable implements Runnable {
   private FirmwareUpgradeActivity activity;
   
   ConnectTimeoutRunnable(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      String connecting = activity.getString(R.string.status_connecting);
      if (activity.progressDialog.isShown() && (activity.device == null || !activity.device.isAnyReady()) && activity.progressDialog.messageText.getText().toString().equals(connecting)) {
         activity.handleConnectFailed();
      }
   }
}
