/*
 * Task passed to the unlock call when the user starts an upgrade. onRun shows the connecting
 * message and onAbort hides the progress view. markDone checks the network, obtains the firmware
 * file call and enqueues it with FirmwareDownloadCallback, so the download starts only after the
 * unlock task is marked done. Failures before the request is sent show a dialog and leave the
 * toolbar icon as it was.
 */
package app.sesame;

import co.elvotor.sesame.R;
import co.elvotor.sesame.network.FirmwareInterface;

final class DfuUpgradeCallback extends CancellableTask {
   private FirmwareUpgradeActivity activity;

   DfuUpgradeCallback(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void markDone() {
      if (activity.progressDialog != null) {
         activity.progressDialog.post(activity.progressDialog.hideRunnable);
      }
      // Cleared so that a later DFU-end event takes the retry or failure path, not the reconnect
      // path, until onDfuCompleted sets it again.
      activity.upgradeFinished = false;
      
      if (!NetUtilities.isNetworkAvailable(activity)) {
         if (activity.progressDialog != null) {
            activity.progressDialog.post(activity.progressDialog.hideRunnable);
         }
         DialogFactory.showDialog(activity, activity.getString(R.string.msg_upgrade_no_network),
               activity.getString(R.string.msg_wifi_needed_when_upgrading),
               activity.getString(R.string.button_ok), null, null);
         return;
      }

      SesameManager.getInstance();
      // The firmware API is created on first use and kept in ApiClient4, where the activity's
      // version check reuses it.
      if (ApiClient4.getFirmwareApi() == null) {
         ApiClient4.setFirmwareApi(ApiClient4.getRetrofit().create(FirmwareInterface.class));
      }
      activity.sourceFileCall = ApiClient4.getFirmwareApi().getSesameSourceFile();
      if (activity.sourceFileCall == null) {
         if (activity.progressDialog != null) {
            activity.progressDialog.post(activity.progressDialog.hideRunnable);
         }
         DialogFactory.showDialog(activity, activity.getString(R.string.retrieving_error),
               activity.getString(R.string.err_msg_query_firmware_info), activity.getString(R.string.button_ok),
               null, null);
         return;
      }

      // The navigation icon stays cleared while the download runs; showFailureState sets the red
      // icon again on any failure.
      activity.toolbar.setNavigationIcon(null);
      // sourceFileCall is stored on the activity so that onStop can cancel a download that is
      // still in flight.
      activity.sourceFileCall.enqueue(new FirmwareDownloadCallback(activity));
   }

   @Override
   public final void onAbort() {
      if (activity.progressDialog != null) {
         activity.progressDialog.post(activity.progressDialog.hideRunnable);
      }
   }

   @Override
   public final void onRun() {
      String msg = activity.getString(R.string.status_connecting);
      FirmwareUpgradeActivity.showDialog(activity, msg);
   }
}
