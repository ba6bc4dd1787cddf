/*
 * Closes the firmware activity when the success dialog, shown after the upgraded version is
 * verified, is dismissed by any means.
 */
package app.sesame;

import android.content.DialogInterface;

final class DismissFinishListener implements DialogInterface.OnDismissListener {
   private FirmwareUpgradeActivity activity;

   DismissFinishListener(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onDismiss(DialogInterface arg0) {
      activity.finish();
   }
}
