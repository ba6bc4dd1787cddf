/*
 * Handles incoming Firebase Cloud Messaging messages. A data payload is converted to JSON with
 * GsonParser and the logs are flushed. A notification payload is shown as a system notification
 * that opens LaunchingActivity, with the default sound, on the notification channel it registers.
 */
package co.elvotor.sesame.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import co.elvotor.sesame.R;
import co.elvotor.sesame.home.LaunchingActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.sesame.GsonParser;

import com.google.gson.JsonNull;
import app.sesame.Logger;
import android.support.v4.app.NotificationCompat;

public class MyFcmListenerService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            GsonParser parser = new GsonParser();
            if (data == null) {
                parser.toJson(JsonNull.INSTANCE, JsonNull.class);
            } else {
                parser.toJson(data, data.getClass());
            }
            Logger.flush();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            remoteMessage.getNotification();
            Logger.flush();
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();

            Intent intent = new Intent(this, LaunchingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 and FLAG_ONE_SHOT make the intent usable once, and every notification
            // shares this request code.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            String channelId = "AWS Notification";
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // A null or empty title falls back to the notification_channel string resource.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title == null || title.isEmpty() ? getString(R.string.notification_channel) : title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // If the notification service is unavailable, nothing is shown.
            if (notificationManager != null) {
                // Android 8.0 and later require a channel; creating one that already exists with
                // this id does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId, "Channel", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }
                // A fixed id of 0 makes each new notification replace the one before it.
                notificationManager.notify(0, notificationBuilder.build());
            }
        }
    }
}
