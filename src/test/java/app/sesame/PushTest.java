/*
 * Drives the push path end to end with the PhoneTest helpers: after sign-in the registrar stores
 * an SNS endpoint ARN in the preferences, then a messaging intent goes straight to the listener
 * service, and the test follows the notification it posts through to the activity its tap starts.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import co.elvotor.sesame.home.LaunchingActivity;
import co.elvotor.sesame.services.MyFcmListenerService;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * F3: signed in, the app registers its push token as an SNS endpoint (through the token's refresh
 * event); a push delivered to its messaging service shows a notification that opens the launch screen.
 */
public class PushTest extends PhoneTest {
    @Test
    public void aPushShowsANotificationThatOpensTheApp() throws Exception {
        signIn("pushed@example.com", "secret-pass1");
        new SnsEndpointRegistrar().registerEndpoint();
        // The stored ARN appears only once registration completes; the empty default keeps the
        // check false until then.
        await("the endpoint registered", () -> AppPreference.preferences.getString("awsEndpointArn", "").startsWith("arn:aws:sns:"));

        Application app = RuntimeEnvironment.getApplication();
        // The gcm.notification. extras are where FCM carries a notification's title and body.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, MyFcmListenerService.class)
                .putExtra("gcm.notification.title", "Front door").putExtra("gcm.notification.body", "someone unlocked Front door");
        app.startService(push);
        NotificationManager shade = app.getSystemService(NotificationManager.class);
        await("the notification", () -> !shadowOf(shade).getAllNotifications().isEmpty());
        Notification shown = shadowOf(shade).getAllNotifications().get(0);
        assertEquals("someone unlocked Front door", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Sending the content intent only records the start under Robolectric, so the next started
        // activity can be read back.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.getComponent().getClassName().equals(LaunchingActivity.class.getName()));
    }
}
