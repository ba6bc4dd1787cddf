/*
 * Closes the firmware activity when the upgrade-failed dialog, shown once retries run out or time
 * expires, is dismissed.
 */
package app.sesame;

import android.content.DialogInterface;

final class UpgradeFailedDismissListener implements DialogInterface.OnDismissListener {
   private FirmwareUpgradeActivity activity;
   
   UpgradeFailedDismissListener(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onDismiss(DialogInterface arg0) {
      activity.finish();
   }
}
