/*
 * Runs a foreground service that keeps an ongoing auto-unlock notification and reacts to four
 * intent actions. Those actions resume command processing, scan for and unlock the devices marked
 * for auto-unlock, stop the service, or switch auto-unlock off and notify the location monitor.
 * The notification is posted on creation and again on each start request. Its text depends on
 * whether location is available and fine location permission is held. Shared singletons are
 * created lazily right before use.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.Manifest;
import android.app.Notification;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import co.elvotor.sesame.home.LaunchingActivity;
import co.elvotor.sesame.model.SesameData;

import java.util.List;

public class AutoUnlockService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach the service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action is ignored. This matters because a START_STICKY restart
        // can deliver a null intent.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION_START_AUTO_UNLOCK")) {
                Logger.debug("AutoUnLockService", "Received Start Foreground Intent ");

                if (CmdEngine.instance == null)
                    CmdEngine.instance = new CmdEngine();
                CmdEngine.instance.resumeAll();
                // Posting the notification again after resuming refreshes its text with the
                // current location state.
                showForegroundNotification();
            } else if (intent.getAction().equals("ACTION_UNLOCK")) {
                Logger.debug("AutoUnLockService", "Clicked Unlock");
                // An unlock is attempted only when a saved session exists; otherwise this action
                // does nothing.
                if (AppState.Holder.hasSavedSession()) {
                    if (BleManager.instance == null)
                        BleManager.instance = new BleManager();
                    // The loop starts right after the scan without waiting for it. Only devices
                    // already present in the registry get connectAndUnlock.
                    BleManager.instance.startBleScan();
                    List<SesameData> needAutoUnlockSesameDataList = SesameData.getNeedAutoUnlockSesameDataList();
                    Logger.flush();
                    for (SesameData data : needAutoUnlockSesameDataList) {
                        if (SesameManager.instance == null)
                            SesameManager.instance = new SesameManager();
                        // Each listed device gets its own auto-unlock notification before its
                        // connection is attempted.
                        SesameManager.instance.showAutoUnlockServiceNotification(data);
                        if (SesameManager.instance == null)
                            SesameManager.instance = new SesameManager();
                        String deviceId = data.getDeviceId();
                        if (DeviceRegistry.instance == null)
                            DeviceRegistry.instance = new DeviceRegistry();
                        // The cast assumes every auto-unlock device is registered as a
                        // SesameDevice2; a device not yet found by the scan is skipped.
                        SesameDevice2 device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
                        if (device != null)
                            device.connectAndUnlock();
                    }
                }
            } else if (intent.getAction().equals("ACTION_STOP_AUTO_UNLOCK")) {
                Logger.debug("AutoUnLockService", "Received Stop Foreground Intent");
                // Leaving the foreground state removes the ongoing notification before the service
                // stops itself.
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals("ACTION_DISABLE_AUTO_UNLOCK")) {
                Logger.debug("AutoUnLockService", "Received Stop Foreground Intent");
                // Disabling stores the preference as off, clears the monitor's flag and then posts
                // message 8002 to the monitor's handler. The service itself keeps running.
                MemberPreference.setAutoUnlockEnable(false);
                LocationMonitor monitor = LocationMonitor.getInstance();
                monitor.monitoringEnabled.set(false);
                monitor.handler.sendEmptyMessage(8002);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // a call here with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    private void showForegroundNotification() {
        String notificationText;
        String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        boolean permissionAllowed = false;
        // Permission counts only when location is available. Below API 23 permission is granted at
        // install, so availability alone decides there. For example, with location on, API 30 and
        // the permission denied, the error text is shown.
        if (LocationUtils.isLocationAvailable(this)) {
            permissionAllowed = ((Build.VERSION.SDK_INT < 23)
                    || (checkSelfPermission(locationPermission) == PackageManager.PERMISSION_GRANTED));
        }
        if (permissionAllowed) {
            notificationText = getString(R.string.autounlock_ready_description);
        } else {
            notificationText = getString(R.string.autounlock_location_status_error);
        }
        new Intent(this, LaunchingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent stopIntent = new Intent(this, AutoUnlockActivity.class);
        // The stop action opens AutoUnlockActivity. FLAG_CANCEL_CURRENT drops any earlier pending
        // intent with request code 0, so the action carries this fresh intent.
        PendingIntent stopPendingIntent = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_logo,
                getString(R.string.autounlock_notification_stop), stopPendingIntent)
                .build();

        // Notification style
        NotificationCompat.BigTextStyle scStyle = new NotificationCompat.BigTextStyle();
        scStyle.bigText(notificationText);

        // Create notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Auto-Unlock Service Notification")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.autounlock_notification_title))
                .setContentText(notificationText)
                .setOngoing(true)
                .setStyle(scStyle)
                .addAction(action);
        builder.setColor(Color.GRAY);
        // The builder's second argument serves as the notification channel id on API 26 and later.
        Notification notification = builder.build();
        // Id 333 is reused on every call, so repeated calls replace the same notification instead
        // of adding another.
        startForeground(333, notification);
    }
}
