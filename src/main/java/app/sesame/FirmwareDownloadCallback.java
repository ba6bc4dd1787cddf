/*
 * Handles the result of the firmware file download. A missing body or a failed request shows the
 * download-failed state. Otherwise the body is written to disk by saveFirmwareFile, and if the
 * write passes its length check, CMD_ENABLE_DFU is sent to the shared device. The activity's event
 * handler picks up that command's completion, disconnects the device and lets the DFU service take
 * over. Any exception while saving or sending shows the broken-file dialog instead.
 */
package app.sesame;

import co.elvotor.sesame.R;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

final class FirmwareDownloadCallback extends ErrorResponseCallback<ResponseBody>{
   private FirmwareUpgradeActivity activity;
   
   FirmwareDownloadCallback(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
      super.onResponse(call, response);
      // Retrofit leaves body() null for unsuccessful responses, so this check also sends non-2xx
      // status codes to the download-failed dialog.
      if (response == null || response.body() == null) {
         activity.showFailureState("handleDownloadFirmwareFailed");
         DialogFactory.showDialog(activity, activity.getString(R.string.title_download_binary_fail),
               activity.getString(R.string.msg_download_firmware_fail),
               activity.getString(R.string.button_ok), null, null);
         return;
      }

      try {
         // saveFirmwareFile returns false when the bytes read differ from a known content length,
         // or when reading, writing or closing fails.
         if (!activity.saveFirmwareFile(response.body())) {
            activity.showFailureState("handleCorruptedFirmwareUpgradeFailed");
            DialogFactory.showDialog(activity, activity.getString(R.string.title_firmware_file_broken),
                  activity.getString(R.string.msg_sesame_firmware_file_broken),
                  activity.getString(R.string.button_ok), null, null);
            return;
         }
         final String methodTag = "doFirmwareUpgrade";
         Logger.info(FirmwareUpgradeActivity.TAG, methodTag + "[+]");
         activity.statusText.setText("Initializing…");
         SesameDevice2 sesame = SesameManager.getInstance().sesame;
         // The command is sent only when the shared device handle reports ready; otherwise nothing
         // further happens here and the status text stays at "Initializing…".
         if (sesame != null && sesame.isReady()) {
            sesame.sendCommand(SesameCommand2.CMD_ENABLE_DFU.code, null, 0, 0);
         }
      } catch (Exception e) {
         activity.showFailureState("handleCorruptedFirmwareUpgradeFailed");
         DialogFactory.showDialog(activity, activity.getString(R.string.title_firmware_file_broken),
               activity.getString(R.string.msg_sesame_firmware_file_broken),
               activity.getString(R.string.button_ok), null, null);
      }
   }

   @Override
   public void onFailure(Call<ResponseBody> call, Throwable t) {
      super.onFailure(call, t);
      activity.showFailureState("handleDownloadFirmwareFailed");
      DialogFactory.showDialog(activity, activity.getString(R.string.title_download_binary_fail),
            activity.getString(R.string.msg_download_firmware_fail),
            activity.getString(R.string.button_ok), null, null);
   }
}
