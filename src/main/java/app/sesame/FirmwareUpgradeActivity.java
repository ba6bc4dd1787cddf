/*
 * Screen that compares a device's firmware with the version offered by the firmware server and
 * runs the over-the-air upgrade. onCreate resolves the device from the "deviceId" extra and
 * requests firmware info; FirmwareInfoCallback then calls checkAndConfirmUpgrade, and the upgrade
 * button unlocks the device with DfuUpgradeCallback, which downloads the file through
 * FirmwareDownloadCallback. After the enable command completes, onMessageEvent moves the device's
 * dfuState through disconnect, DFU service start, retry or reconnect, while the DFU progress
 * listener and broadcast receiver update the status views. Once the transfer completes, the device
 * is reconnected and its reported version is compared with firmwareInfo to declare success.
 */
package app.sesame;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import co.elvotor.sesame.R;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.elvotor.sesame.model.UserData;
import co.elvotor.sesame.network.FirmwareInterface;
import co.elvotor.sesame.network.response.FirmwareInfoResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class FirmwareUpgradeActivity extends BaseActivity implements Marker2 {
   static final String TAG = "SesameFirmwareActivity";

   /**
    * Identifier of the notification that stopFirmwareService cancels.
    */
   private static final int NOTIFICATION_ID = 283;
   /**
    * Upper bound on DFU service restarts after a failed transfer; onError sets retryCount to it so
    * that no further retry happens once data has been uploaded.
    */
   private static final int RETRY_MAX = 5;
   
   /**
    * Milliseconds (60 s) after dfuRequestTime within which a disconnect may start the DFU service
    * or a failed transfer may be retried.
    */
   private static final long SESAME_TIMEOUT = 60000;
   
   // 檢查韌體新版本狀態：0.normal 1.just disconnected from sesame 2. start dfu service
   // 3.device connecting 4.device connected & uploading
   protected SesameDevice2    device;
   /**
    * Taken from the "deviceId" intent extra; onCreate finishes the activity if the extra is
    * missing or empty.
    */
   private String     deviceId;
   

   /**
    * In-layout progress view whose visibility doubles as state: connection handlers and delayed
    * checks act only while isShown() is true.
    */
   ContentView progressDialog;
   private TextView  upToDateText;
   private View      updateAvailablePanel;
   private TextView  versionText;
   private TextView  sizeText;
   private TextView  descriptionText;
   private View      downloadPanel;
   private View      upgradeButton;
   private View      upgradingView;
   /**
    * Package-private because the download callback writes status text to it.
    */
   TextView  statusText;
   private ProgressBar progressBar;

   /**
    * Pending version-info request; onBackPressed and onStop cancel it and set the field to null.
    */
   private Call<String> sourceInfoCall = null;
   /**
    * Download request set by DfuUpgradeCallback; onStop cancels it if it has been enqueued.
    */
   Call<ResponseBody> sourceFileCall = null;

   /**
    * Overwritten in onCreate with the version the device reports, and again after reconnecting; it
    * is compared with firmwareInfo.version by plain string equality.
    */
   private String currentVersion = "2014-12-25";
   /**
    * Null until FirmwareInfoCallback parses a successful response; the display and upgrade checks
    * treat null as unknown.
    */
   FirmwareInfoResponse firmwareInfo;

   /**
    * Number of DFU restarts after failure; it is reset in onResume and in onDfuCompleted.
    */
   private int retryCount = 0;
   
   /**
    * Set to true only by onDfuCompleted; case 1540 of onMessageEvent reads it to choose between
    * reconnecting to verify and retrying.
    */
   boolean upgradeFinished = false;

   /**
    * Cancels the upgrade notification and stops FirmwareService; called on pause, on completion,
    * when the user stops, and on an error during upload.
    */
   public final void stopFirmwareService() {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
         notificationManager.cancel(NOTIFICATION_ID);
      }
      stopService(new Intent(this, FirmwareService.class));
   }

   // shows the progress view with the given message
   static void showDialog(FirmwareUpgradeActivity activity, String message) {
      // Does nothing before onCreate has bound the view; the message is set directly, while the
      // visibility change is posted to the view's queue.
      if (activity.progressDialog != null) {
         activity.progressDialog.setMessage(message);
         activity.progressDialog.post(activity.progressDialog.showRunnable);
      }
   }

   /**
    * Finishes before binding any view or registering the receiver when the extras or deviceId are
    * absent. Otherwise it registers the DFU receiver, binds the views, wires the upgrade button,
    * hides all result panels and starts the firmware info request.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.info(TAG, "onCreate[+]");
      setTitle(R.string.title_sesame_firmware);

      Bundle extras = getIntent().getExtras();
      if (extras == null) {
         finish();
         return;
      }

      deviceId = extras.getString("deviceId");
      if (deviceId == null || deviceId.isEmpty()) {
         finish();
         return;
      }

      // The receiver is registered for all three DFU broadcast actions, though only the error
      // action leads to any handling.
      IntentFilter dfuIntentFilter = new IntentFilter();
      for (String action:dfuBroadcastActions) {
         dfuIntentFilter.addAction(action);
      }
      if (dfuBroadcastReceiver != null) {
         LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dfuBroadcastReceiver, dfuIntentFilter);
      }

      SesameManager.getInstance();
      // The registry entry is cast to SesameDevice2; currentVersion and every event handler below
      // read this field.
      device = (SesameDevice2) DeviceRegistry.getInstance().getDevice(deviceId);

      progressDialog = (ContentView) findViewById(R.id.contentview);
      upToDateText = (TextView) findViewById(R.id.sesame_info_up_to_date_text);
      updateAvailablePanel = findViewById(R.id.sesame_info_update_available_layout);
      versionText = (TextView) findViewById(R.id.sesame_info_version_text);
      sizeText = (TextView) findViewById(R.id.sesame_info_size_text);
      descriptionText = (TextView) findViewById(R.id.sesame_info_description_text);
      downloadPanel = findViewById(R.id.sesame_info_download_layout);
      upgradeButton = findViewById(R.id.sesame_info_upgrade_button);
      upgradingView = findViewById(R.id.upgrading_layout);
      statusText = (TextView) findViewById(R.id.text_status);
      progressBar = (ProgressBar) findViewById(R.id.upgrade_progress);

      descriptionText.setMovementMethod(ScrollingMovementMethod.getInstance());

      // Clicking unlocks the device with a DfuUpgradeCallback, which starts the download once
      // unlocking is marked done; the button stays hidden until showFailureState shows it again,
      // so it cannot start a second run meanwhile.
      upgradeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ((SesameApplication)getApplication()).unlockDevice(device, new DfuUpgradeCallback(FirmwareUpgradeActivity.this), null, false);
            upgradeButton.setVisibility(View.INVISIBLE);
            upgradingView.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.msg_guest_waiting);
         }
      });

      // All result panels start hidden; showLatestVersionInfo or showFailureState reveals them
      // once the info request ends.
      upgradingView.setVisibility(View.INVISIBLE);
      upToDateText.setVisibility(View.GONE);
      updateAvailablePanel.setVisibility(View.GONE);
      downloadPanel.setVisibility(View.GONE);

      // The version the device reports is the value later compared with the server's version to
      // decide whether an upgrade is offered.
      currentVersion = device.getIlockVersion();
      Logger.flush();
      checkFirmwareVersion();
   }

   /**
    * Requests firmware info asynchronously. Without a network, only a dialog is shown and the
    * panels stay hidden. The progress view is shown before the request and hidden by
    * FirmwareInfoCallback or on early failure.
    */
   private void checkFirmwareVersion() {
      final String methodTag = "checkFirmwareVersion";
      Logger.info(TAG, methodTag + "[+]");

      if (!NetUtilities.isNetworkAvailable(this)) {
         DialogFactory.showDialog(this, getString(R.string.msg_upgrade_no_network),
               getString(R.string.msg_wifi_needed_when_upgrading), getString(R.string.button_ok), null, null);
         return;
      }

      progressDialog.post(progressDialog.showRunnable);
      SesameManager.getInstance();
      if (ApiClient4.getFirmwareApi() == null) {
         ApiClient4.setFirmwareApi(ApiClient4.getRetrofit().create(FirmwareInterface.class));
      }

      // A null call skips the request and shows the query error, with the progress view hidden
      // again.
      sourceInfoCall = ApiClient4.getFirmwareApi().getSesameSourceInfo();
      if (sourceInfoCall == null) {
         if (progressDialog != null) {
            progressDialog.post(progressDialog.hideRunnable);
         }
         DialogFactory.showDialog(this, getString(R.string.retrieving_error),
               getString(R.string.err_msg_query_firmware_info), getString(R.string.button_ok), null, null);
         return;
      }
      sourceInfoCall.enqueue(new FirmwareInfoCallback(this));
   }
   
   /**
    * Subscribes to events and DFU progress while the screen is in front. upgradeFinished and
    * retryCount are reset each time, so returning to the screen gives a fresh retry budget.
    */
   @Override
   public void onResume() {
      super.onResume();

      // The isRegistered guard matters because EventBus throws when the same subscriber registers
      // twice.
      if (!EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().register(this);
      }
      DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
      upgradeFinished = false;
      retryCount = 0;

      // prevent screen from powering off
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   /**
    * Leaving the screen abandons any upgrade in progress: the service is stopped and dfuState is
    * reset to 0, so a later disconnect event does not start DFU.
    */
   @Override
   public void onPause() {
      super.onPause();

      if (EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().unregister(this);
      }
      DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
      stopFirmwareService();
      // Writes to dfuState are synchronized on the device object, as are the other writers in this
      // class and RetryEnableDfuRunnable.
      synchronized (device) {
         device.dfuState = 0;
      }

      // cancel the flag
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   @Override
   public final int getLayoutResId() {
      return R.layout.sesame_firmware;
   }

   /**
    * Shows either the up-to-date message, or the update panel with version, size in KiB and
    * description. Example: a size of 2,560,000 bytes is shown as 2500, because of integer division
    * by 1024.
    */
   private void showLatestVersionInfo() {
      String latest = firmwareInfo == null ? null : firmwareInfo.version;
      Logger.debug(TAG, "version latest: " + latest);

      // if current version is equal to latest version from firmware server,
      // there is no need to upgrade
      boolean isLatest = (latest != null && latest.equals(currentVersion));

      upgradingView.setVisibility(View.INVISIBLE);
      if (isLatest) {
         upToDateText.setText(getString(R.string.msg_sesame_firmware_uptodate, latest));
         upToDateText.setVisibility(View.VISIBLE);
         updateAvailablePanel.setVisibility(View.GONE);
      } else {
         // With firmwareInfo null, latest is null and the size is 0, yet the update panel is still
         // shown with those values.
         versionText.setText(getString(R.string.msg_sesame_firmware_version, latest));
         upToDateText.setVisibility(View.GONE);
         updateAvailablePanel.setVisibility(View.VISIBLE);
         long size = firmwareInfo == null ? 0 : firmwareInfo.size / 1024;
         sizeText.setText(getString(R.string.msg_sesame_firmware_size, size));
         if (firmwareInfo != null && firmwareInfo.description != null
               && !firmwareInfo.description.isEmpty()) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(firmwareInfo.description);
         } else {
            descriptionText.setVisibility(View.GONE);
         }
      }
      // The download panel follows the same isLatest test, and the status text is hidden whenever
      // that panel appears.
      if (!isLatest) {
         downloadPanel.setVisibility(View.VISIBLE);
         statusText.setVisibility(View.INVISIBLE);
      } else {
         downloadPanel.setVisibility(View.GONE);
      }
   }

   /**
    * Decides what the user sees after firmware info arrives. If DeviceUtils.isNewerVersion reports
    * true for the info's android_app field, an app-update notice closes the screen on OK.
    * Otherwise a guest-removal confirmation appears for devices with guests crossing the 2017-9-1
    * version, and the version panels appear in every other case.
    */
   final void checkAndConfirmUpgrade() {
      // 1. check if the android app is new enough
      if (firmwareInfo == null || !DeviceUtils.isNewerVersion(firmwareInfo.android_app)) {
         // 2. check if there is guest
         // warn before upgrading a device older than 2017-9-1 that has guests
         boolean isAfter = firmwareInfo != null && firmwareInfo.isAfterOrEqualsVersion("2017-9-1");
         // The three flags chain, each false when the one before is false: hasGuests is true only
         // for info at or after 2017-9-1, a device before it, and a non-empty period guest list.
         boolean isBefore = isAfter && device != null && device.isVersionBefore("2017-9-1");
         boolean hasGuests = isBefore && !UserData.getPeriodGuestUserDataList(deviceId).isEmpty();
         
         if (!hasGuests) {
            showLatestVersionInfo();
         } else {
            // 3. confirm whether to upgrade
            String title = getString(R.string.title_important_message);
            String message = getString(R.string.msg_confirm_upgrade_will_remove_guest);

            // Serves as the OK click handler; onClick passes the same object to showDismissDialog,
            // and its onDismiss closes the activity.
            class ConfirmUpgradeListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
               private FirmwareUpgradeActivity activity;

               ConfirmUpgradeListener(FirmwareUpgradeActivity activity) {
                  this.activity = activity;
               }

               @Override
               public void onDismiss(DialogInterface arg0) {
                  activity.finish();
               }

               @Override
               public void onClick(DialogInterface arg0, int which) {
                  // Only an XmppSender state equal to 4 lets the guest changes and the upgrade go
                  // ahead.
                  boolean isReady = XmppSender.getInstance().state == 4;
                  if (!isReady) {
                     // the guest cannot be removed yet, so the upgrade cannot start
                     DialogFactory.showDismissDialog(activity, this);
                     return;
                  }
                  showDialog(activity, activity.getString(R.string.status_upgrade));
                  // Each guest update returns as event 1299, which calls startDfuWithGuestEmail
                  // again; the loop ends only once getPeriodGuestUserDataList is empty, and then
                  // checkAndConfirmUpgrade runs again.
                  activity.startDfuWithGuestEmail();
               }
            }

            ConfirmUpgradeListener listener = new ConfirmUpgradeListener(this);
            DialogFactory.showDialog(this, title, message, getString(R.string.button_ok), listener, null);
         }
      } else {
         String title = getString(R.string.title_important_message);
         String message = getString(R.string.msg_sesame_please_update_app);
         // Pressing OK closes the screen without offering the firmware upgrade.
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
               finish();
            }
         };
         DialogFactory.showDialog(this, title, message, getString(R.string.button_ok), listener, null);
      }
   }

   /**
    * Streams the body in 4 KiB chunks to App.zip in the app's external files directory and returns
    * whether the byte count matches. Example: 10,000 bytes announced and 8,192 read returns false.
    * An IOException from close in the finally block reaches the outer catch, so that case also
    * returns false rather than throwing.
    */
   final boolean saveFirmwareFile(ResponseBody body) {
      try {
         File sesameBinaryFile = new File(getExternalFilesDir(null)
               + File.separator + "App.zip");
         InputStream inputStream = null;
         OutputStream outputStream = null;
         try {
            byte[] fileReader = new byte[4096];
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(sesameBinaryFile);
            while (true) {
               int read = inputStream.read(fileReader);
               if (read == -1) {
                  break;
               }
               outputStream.write(fileReader, 0, read);
               fileSizeDownloaded += read;
               Logger.verbose(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
            }
            outputStream.flush();
            // OkHttp reports -1 when the length is unknown, so in that case any number of bytes is
            // accepted.
            if (fileSize >= 0 && fileSizeDownloaded != fileSize) {
               return false;
            }
            return true;
         } catch (IOException e) {
            // IGNORE
            return false;
         } finally {
            if (inputStream != null) {
               inputStream.close();
            }
            if (outputStream != null) {
               outputStream.close();
            }
            Logger.info(TAG, "file exists: " + sesameBinaryFile.exists());
         }
      } catch (IOException e) {
         // IGNORE
         return false;
      }
   }

   /**
    * Reached from ConnectTimeoutRunnable, and from a failed connect event once the state machine
    * reports the device disconnected; it asks the user to restart the device.
    */
   final void handleConnectFailed() {
      showFailureState("handleFinishFirmwareConnectSesameFailed");
      DialogFactory.showDialog(FirmwareUpgradeActivity.this, getString(R.string.title_failure),
            getString(R.string.msg_please_restart_sesame),
            getString(R.string.button_ok), null, null);
   }

   /**
    * Final step after reconnecting. The upgrade counts as successful only when the version read
    * back equals firmwareInfo.version exactly. On success the panels refresh to up to date, and
    * dismissing the dialog closes the screen.
    */
   private void handleVersionCheckResult() {
      if (firmwareInfo == null || firmwareInfo.version == null
            || !firmwareInfo.version.equals(currentVersion)) {
         showFailureState("handleFinishFirmwareSesameVersionFailed");
         DialogFactory.showDialog(FirmwareUpgradeActivity.this,
               getString(R.string.title_firmware_upgrade_error),
               getString(R.string.msg_firmware_upgrade_version_failure),
               getString(R.string.button_ok), null, null);
         return;
      }

      if (progressDialog != null) {
         progressDialog.post(progressDialog.hideRunnable);
      }
      setNavigationIcon(R.drawable.ic_new_releases_red_24dp);
      showLatestVersionInfo();
      String title = getString(R.string.title_firmware_upgrade_success);
      String message = getString(R.string.msg_firmware_upgrade_success);
      DismissFinishListener listener = new DismissFinishListener(this);
      DialogFactory.showDialog(FirmwareUpgradeActivity.this, title, message, getString(R.string.button_ok), null, listener);
   }

   /**
    * Common failure display: logs the tag with the current status text, hides the progress view,
    * and shows the upgrade button again so the user can retry. Callers supply their own dialog.
    */
   final void showFailureState(String methodTag) {
      Logger.info(TAG, methodTag + ": " + statusText.getText().toString());
      if (progressDialog != null) {
         progressDialog.post(progressDialog.hideRunnable);
      }
      setNavigationIcon(R.drawable.ic_new_releases_red_24dp);
      downloadPanel.setVisibility(View.VISIBLE);
      upgradeButton.setVisibility(View.VISIBLE);
      upgradingView.setVisibility(View.INVISIBLE);
   }

   @Override
   public void onBackPressed() {
      // isExecuted is true once enqueue has been called, so back first cancels the info request.
      // During an upgrade, back asks before stopping; otherwise it uses the default handling.
      if (sourceInfoCall != null && sourceInfoCall.isExecuted()) {
         sourceInfoCall.cancel();
         sourceInfoCall = null;
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               progressDialog.post(progressDialog.hideRunnable);
            }
         });
      } else if (upgradingView.getVisibility() == View.VISIBLE) {
         String title = getString(R.string.title_sesame_firmware);
         String message = getString(R.string.msg_sesame_stop_upgrading);
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
               stopFirmwareService();
               // Resetting dfuState to 0 keeps a later disconnect event from starting the DFU
               // service again.
               synchronized (device) {
                  device.dfuState = 0;
               }
               finish();
            }
         };
         DialogFactory.showDialogWithButtons(this, title, message, getString(R.string.button_stop),
               listener, getString(R.string.button_continue), null);
      } else {
         super.onBackPressed();
      }
   }

   @Override
   public void onStop() {
      // Cancels any HTTP call that was enqueued; Retrofit reports a cancelled call to onFailure,
      // so the failure callbacks still run afterwards.
      super.onStop();
      if (sourceInfoCall != null && sourceInfoCall.isExecuted()) {
         sourceInfoCall.cancel();
         sourceInfoCall = null;
      }
      if (sourceFileCall != null && sourceFileCall.isExecuted()) {
         sourceFileCall.cancel();
         sourceFileCall = null;
      }
   }

   @Override
   public void finish() {
      super.finish();
      if (EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().unregister(this);
      }
      if (dfuBroadcastReceiver != null) {
         LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dfuBroadcastReceiver);
      }
      DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
   }

   @Override
   public void onDestroy() {
      if (dfuBroadcastReceiver != null) {
         LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dfuBroadcastReceiver);
      }
      super.onDestroy();
   }

   /**
    * Main-thread handler for procedure events that drives the upgrade. dfuState moves from 0 to 1
    * when CMD_ENABLE_DFU completes (270), and from 1 to 2 on the following disconnect (1543)
    * within SESAME_TIMEOUT; the DFU listener then sets 3 and 4. Event 1540 either reconnects to
    * verify the version or retries. Events carrying another device's id are ignored.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(Procedure.ProcedureEvent event) {
      final String methodTag = "onMessageEvent";
      switch (event.code) {
      case 1281: // EVT_ASYNC_ACTION_CONNECT_SESAME_DONE
         Logger.debug(TAG, methodTag + "[+]" + ", event: " + "EVT_ASYNC_ACTION_CONNECT_SESAME_DONE");
         ConnectResultEvent msg = (ConnectResultEvent) event;
         if (!msg.deviceId.equals(device.deviceId)) {
            return;
         }
         // Connection results are acted on only while the progress view is visible, that is, while
         // this screen is waiting for them.
         if (!progressDialog.isShown()) {
            return;
         }
         if (!msg.success) {
            // check if the device was disconnected
            if (device.isAnyReady()) {
               return;
            }
            if (DeviceStateMachineManager.getInstance().isDisconnected(device.deviceId)) {
               handleConnectFailed();
            }
            return;
         } else {
            String title = getString(R.string.status_connecting_sesame);
            showDialog(this, title);
            // Fallback after 10 s: if the screen is still waiting, the version the device reports
            // at that point is compared; the view is hidden either way.
            progressDialog.postDelayed(new Runnable() {
               @Override
               public void run() {
                  if (progressDialog.isShown()) {
                     // keep going upgrading process
                     currentVersion = device.getIlockVersion();
                     handleVersionCheckResult();
                  }
                  progressDialog.post(progressDialog.hideRunnable);
               }
            }, 10000);
            SesameManager.getInstance().loadVersionFromSesame(device.deviceId);
         }
         break;

      // On success the version is compared at once; on failure loadVersionFromSesame is called
      // again, with no limit, while the progress view stays visible.
      case 1287:
         msg = (ConnectResultEvent) event;
         if (!msg.deviceId.equals(device.deviceId)) {
            return;
         }
         if (!progressDialog.isShown()) {
            return;
         }
         if (!msg.success) {
            // read the version again
            SesameManager.getInstance().loadVersionFromSesame(device.deviceId);
            return;
         }
         currentVersion = device.getIlockVersion();
         handleVersionCheckResult();
         break;

      case 1543:
         DisconnectEvent dcMsg = (DisconnectEvent) event;
         if (!dcMsg.deviceId.equals(device.deviceId)) {
            return;
         }
         // start the DFU service if the device was disconnected after CMD_ENABLE_DFU
         if (device.dfuRequestTime > 0
               && SystemClock.elapsedRealtime() - device.dfuRequestTime < SESAME_TIMEOUT
               && device.dfuState == 1) {
            Logger.info(TAG, "Disconnected, start DFU service now!");
            synchronized (device) {
               device.dfuState = 2;
            }
            SesameManager.getInstance().startDfuService(device.deviceId);
         }
         break;
         
      case 270:
         GattEvent e = (GattEvent)event;
         if (e.commandCode == SesameCommand2.CMD_ENABLE_DFU.code) {
            Logger.info(TAG, "CMD_ENABLE_DFU complete, disconnect...");
            
            // The time is recorded before disconnecting so that the disconnect event can be
            // checked against SESAME_TIMEOUT.
            device.dfuRequestTime = SystemClock.elapsedRealtime();
            device.disconnectBt();
            synchronized (device) {
               device.dfuState = 1;
            }
         }
         break;
         
      // If the transfer completed, the DFU state is cleared and the device is reconnected, and
      // ConnectTimeoutRunnable checks the connection after 10 s.
      case 1540:
         if (upgradeFinished) {
            synchronized (device) {
               device.dfuState = 0;
            }
            device.dfuRequestTime = 0L;
            DeviceStateMachineManager.getInstance().disconnect(device.deviceId);
            String title = getString(R.string.status_connecting);
            showDialog(FirmwareUpgradeActivity.this, title);
            device.connectBt();
            progressDialog.postDelayed(new ConnectTimeoutRunnable(this), 10000);
            return;
         }
         
         if (progressDialog != null) {
            progressDialog.post(progressDialog.hideRunnable);
         }
         // retry only within a minute of the disconnection
         if (retryCount >= RETRY_MAX || device == null || device.dfuRequestTime <= 0
               || SystemClock.elapsedRealtime() - device.dfuRequestTime >= SESAME_TIMEOUT) {
            showFailureState("handleFinishFirmwareUpgradeFailed");
            DialogFactory.showDialog(this, getString(R.string.title_firmware_upgrade_fail),
                  getString(R.string.msg_firmware_upgrade_fail),
                  getString(R.string.button_ok), null, new UpgradeFailedDismissListener(this));
            synchronized (device) {
               device.dfuState = 0;
            }
            device.dfuRequestTime = 0L;
            return;
         }
         retryCount++;
         
         upgradeButton.setVisibility(View.INVISIBLE);
         upgradingView.setVisibility(View.VISIBLE);
         statusText.setVisibility(View.VISIBLE);
         statusText.setText("Initializing…");
         // RetryEnableDfuRunnable restarts the DFU service 2 s later without resending
         // CMD_ENABLE_DFU.
         progressDialog.postDelayed(new RetryEnableDfuRunnable(this), 2000);
         break;

      // Result of the guest update sent by startDfuWithGuestEmail: a failure closes the screen on
      // dismiss, and a success moves on to the next guest.
      case 1299:
         if (!((ConnectResultEvent) event).success) {
            if (progressDialog != null) {
               progressDialog.post(progressDialog.hideRunnable);
            }
            String title = getString(R.string.retrieving_error);
            String message = getString(R.string.msg_delete_guest_fail_detail);
            DialogFactory.showDialog(this, title, message,
                  getString(R.string.button_ok), null, new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface arg0) {
                  finish();
               }
            });
            return;
         }
         startDfuWithGuestEmail();
         break;
      }
   }
   
   /**
    * Changes one guest per call, the first in the period guest list, with a period list built from
    * the single entry "0,1,0"; an empty list ends the chain by running checkAndConfirmUpgrade
    * again.
    */
   private void startDfuWithGuestEmail() {
      List<UserData> guests = UserData.getPeriodGuestUserDataList(deviceId);
      if (guests.isEmpty()) {
         if (progressDialog != null) {
            progressDialog.post(progressDialog.hideRunnable);
         }
         checkAndConfirmUpgrade();
         return;
      }
      String email = guests.get(0).getEmail();
      List<String> periods = new ArrayList<>();
      periods.add("0,1,0");
      SesameManager.getInstance().updateGuest(deviceId, email, UserData.getPeriodString(periods));
   }

   /**
    * Registered with the DFU library from onResume until onPause or finish; it mirrors progress
    * into statusText and progressBar and sets dfuState to 3 when connecting and 4 once progress is
    * reported.
    */
   private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
      @Override
      public void onDeviceConnecting(final String deviceAddress) {
         super.onDeviceConnecting(deviceAddress);
         super.onDeviceConnecting(deviceAddress);
         final String methodTag = "onDeviceConnecting";
         Logger.info(TAG, methodTag + "[+]");
         statusText.setText("Connecting…");
         statusText.setVisibility(View.VISIBLE);
         synchronized (device) {
            device.dfuState = 3;
         }
      }

      @Override
      public void onDeviceConnected(final String deviceAddress) {
         super.onDeviceConnected(deviceAddress);
         final String methodTag = "onDeviceConnected";
         Logger.info(TAG, methodTag + "[+]");
         statusText.setText("Starting DFU…");
         progressBar.setProgress(0);
      }

      @Override
      public void onDeviceDisconnecting(final String deviceAddress) {
         super.onDeviceDisconnecting(deviceAddress);
         final String methodTag = "onDeviceDisconnecting";
         Logger.info(TAG, methodTag + "[+]");
         statusText.setText("Disconnecting…");
      }

      @Override
      public void onDeviceDisconnected(final String deviceAddress) {
         super.onDeviceDisconnected(deviceAddress);
         final String methodTag = "onDeviceDisconnected";
         Logger.info(TAG, methodTag + "[+]");
      }

      @Override
      public void onProgressChanged(final String deviceAddress, int percent, float speed,
            float avgSpeed, int currentPart, int partsTotal) {
         super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
         final String methodTag = "onProgressChanged";
         Logger.info(TAG, methodTag + "[+]"
               + ", deviceAddress: " + deviceAddress
               + ", percent: " + percent
               + ", speed: " + speed
               + ", avgSpeed: " + avgSpeed
               + ", currentPart: " + currentPart
               + ", partsTotal: " + partsTotal);
         // dfuState 4 tells onError that data was already being sent, which ends further retries.
         synchronized (device) {
            device.dfuState = 4;
         }
         progressBar.setProgress(percent);
         statusText.setText(getString(R.string.msg_guest_dfu_percent, percent));
      }

      @Override
      public void onDfuCompleted(final String deviceAddress) {
         super.onDfuCompleted(deviceAddress);
         final String methodTag = "onDfuCompleted";
         Logger.info(TAG, methodTag + "[+]");
         String title = getString(R.string.status_upgrade);
         showDialog(FirmwareUpgradeActivity.this, title);
         statusText.setText("Done");
         retryCount = 0;
         upgradeFinished = true;
         setResult(RESULT_OK);
         stopFirmwareService();
      }

      @Override
      public void onError(String deviceAddress, int errorCode, int errorType, String message) {
         super.onError(deviceAddress, errorCode, errorType, message);
         final String methodTag = "onError";
         Logger.info(TAG, methodTag + "[+]"
               + ", deviceAddress: " + deviceAddress 
               + ", error: " + errorCode 
               + ", errorType: " + errorType  
               + ", message: " + message);
         String title = getString(R.string.status_upgrade);
         showDialog(FirmwareUpgradeActivity.this, title);
         
         upgradeFinished = false;
         if (device.dfuState == 4) {
            stopFirmwareService();
            // no more retries
            retryCount = RETRY_MAX;
         }
      }
   };

   /**
    * Receives DFU library broadcasts through LocalBroadcastManager. Only error broadcasts whose
    * error-type extra is 0 and whose data is one of the five listed values lead to the broken-file
    * failure state. A missing error-type extra also reads as 0, through the default of
    * Bundle.getInt.
    */
   private BroadcastReceiver dfuBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         if (intent.getAction() == null) {
            return;
         }

         Bundle bundle = intent.getExtras();
         
         String action = intent.getAction();
         switch (action) {
         case "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR":
            if (bundle == null) {
               break;
            }
            if (0 == bundle.getInt("no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE")) {
               int errorState = bundle.getInt("no.nordicsemi.android.dfu.extra.EXTRA_DATA");
               switch (errorState) {
               case 4098:
               case 4099:
               case 4100:
               case 4105:
               case 4108:
                  // treated as a broken firmware file
                  showFailureState("handleCorruptedFirmwareUpgradeFailed");
                  DialogFactory.showDialog(FirmwareUpgradeActivity.this,
                        getString(R.string.title_firmware_file_broken),
                        getString(R.string.msg_sesame_firmware_file_broken),
                        getString(R.string.button_ok), null, null);
                  break;
               default:
                  break;
               }
            }
            bundle.getInt("no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE");
            break;
         case "no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG":
         default:
            break;
         }
      }
   };

   /**
    * Actions added to the receiver's filter in onCreate.
    */
   private static final String[] dfuBroadcastActions = new String[]{
      "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS",
      "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR",
      "no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG"
   };

   /**
    * Launch helper that puts the device id in the "deviceId" extra that onCreate requires and
    * starts the screen for result with request code 100. FLAG_ACTIVITY_NO_HISTORY keeps the screen
    * out of the back stack once the user leaves it.
    */
   public static void start(Fragment fragment, String deviceId) {
      Activity activity = fragment.getActivity();

      Intent intent = new Intent(activity, FirmwareUpgradeActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.putExtra("deviceId", deviceId);
      fragment.startActivityForResult(intent, 100);
      activity.overridePendingTransition(R.anim.slide_from_left, R.anim.push_left_out);
   }
}
