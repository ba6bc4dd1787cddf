/*
 * Closes the firmware activity when the dialog reporting that firmware information could not be
 * fetched is dismissed.
 */
package app.sesame;

import android.content.DialogInterface;

final class ErrorDismissListener implements DialogInterface.OnDismissListener {
   private FirmwareUpgradeActivity activity;

   ErrorDismissListener(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onDismiss(DialogInterface arg0) {
      activity.finish();
   }
}
