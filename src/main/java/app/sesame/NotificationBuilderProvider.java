/*
 * Gives callers a Notification.Builder from whichever object implements it.
 */
package app.sesame;

import android.app.Notification;

public interface NotificationBuilderProvider {
     Notification.Builder getNotificationBuilder();
}
