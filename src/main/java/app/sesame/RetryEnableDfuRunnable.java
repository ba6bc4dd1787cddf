/*
 * Delayed retry posted by the activity after a failed transfer; it sets dfuState under the device
 * lock and restarts the DFU service for the same device.
 */
package app.sesame;

final class RetryEnableDfuRunnable implements Runnable {
   private FirmwareUpgradeActivity activity;
   
   RetryEnableDfuRunnable(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      synchronized (activity.device) {
         // 2: start DFU service
         activity.device.dfuState = 2;
      }
      SesameManager.getInstance().startDfuService(activity.device.deviceId);
   }
}
