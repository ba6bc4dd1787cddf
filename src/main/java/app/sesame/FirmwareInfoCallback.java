/*
 * Handles the firmware information request started by the activity's version check. A successful
 * response body is parsed from JSON into firmwareInfo, and the activity then decides whether an
 * upgrade is offered. Any failure shows an error dialog whose dismissal closes the activity.
 */
package app.sesame;

import co.elvotor.sesame.R;
import co.elvotor.sesame.network.response.FirmwareInfoResponse;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;

final class FirmwareInfoCallback extends ErrorResponseCallback<String> {
   private FirmwareUpgradeActivity activity;

   FirmwareInfoCallback(FirmwareUpgradeActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onResponse(Call<String> call, Response<String> response) {
      super.onResponse(call, response);
      // All three conditions must hold; an unsuccessful status or an empty body takes the same
      // error path as a network failure in onFailure.
      if (response != null && response.isSuccessful() && response.body() != null) {
         // The body arrives as a raw String and is parsed here with Gson; the result replaces any
         // earlier firmwareInfo on the activity.
         activity.firmwareInfo = new Gson().fromJson(response.body(),FirmwareInfoResponse.class);
         if (activity.progressDialog != null) {
            activity.progressDialog.post(activity.progressDialog.hideRunnable);
         }
         activity.checkAndConfirmUpgrade();
      } else {
         activity.showFailureState("handleGetFirmwareInfoFailed");
         String title = activity.getString(R.string.title_get_firmware_info_fail);
         String message = activity.getString(R.string.msg_get_firmware_info_fail);
         ErrorDismissListener listener = new ErrorDismissListener(activity);
         DialogFactory.showDialog(activity, title, message,
               activity.getString(R.string.button_ok), null, listener);
      }
   }

   @Override
   public void onFailure(Call<String> call, Throwable t) {
      super.onFailure(call, t);
      activity.showFailureState("handleGetFirmwareInfoFailed");
      String title = activity.getString(R.string.title_get_firmware_info_fail);
      String message = activity.getString(R.string.msg_get_firmware_info_fail);
      ErrorDismissListener listener = new ErrorDismissListener(activity);
      DialogFactory.showDialog(activity, title, message,
            activity.getString(R.string.button_ok), null, listener);
   }

}
