/*
 * Sends app usage events to Amazon Pinpoint and keeps the device's Pinpoint endpoint tied to the
 * signed-in identity. A lazily created shared instance is set up with initialize, which builds the
 * Pinpoint manager from the AWS configuration and the default identity manager. Each send method
 * then reads that manager, builds one event, adds device and app-version attributes, and hands it
 * to sendEvent, which records and submits it at once. Exceptions in the public send paths are
 * caught and logged rather than thrown. Two nested object pools, a plain stack and a locked
 * variant, share one small acquire/release interface.
 */
package app.sesame;

import android.content.Context;
import android.os.Build;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.pinpoint.targeting.TargetingClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileUser;

import java.util.List;
import java.util.Map;

public final class AnalyticsManager {
   /**
    * Shared instance, created on the first getInstance call; it is public and assignable, so other
    * code can also set it directly.
    */
   public static AnalyticsManager instance;
   /**
    * Null until initialize succeeds; every send method reads it and, while it is null, fails
    * inside its own try block and only logs.
    */
   public PinpointManager pinpointManager;

   /**
    * Creates the instance on first use and returns the same one afterwards; it does not call
    * initialize, so callers must do that before sending.
    */
   public static AnalyticsManager getInstance() {
      if (instance == null) {
         instance = new AnalyticsManager();
      }
      return instance;
   }

   public final void initialize(Context context) {
      AWSConfiguration awsConfiguration =
               new AWSConfiguration(context.getApplicationContext());
      // Installs a default identity manager only when none exists yet, so repeated calls keep the
      // first one and its credentials provider.
      if (IdentityManager.getDefaultIdentityManager() == null) {
         IdentityManager.setDefaultIdentityManager(ClientSettings.identityManager(context, awsConfiguration));
      }

      // If building the Pinpoint manager fails, the error is logged and pinpointManager keeps its
      // previous value, which is null on the first call.
      try {
         PinpointConfiguration pinpointConfiguration =
                  new PinpointConfiguration(
                           context.getApplicationContext(),
                           IdentityManager.getDefaultIdentityManager().getCredentialsProvider(),
                           awsConfiguration);
         this.pinpointManager = ClientSettings.pinpointManager(pinpointConfiguration);
      } catch (Exception exception) {
         Logger.logError();
      }

      // Runs even after a failed setup; any exception there is caught and logged inside
      // updateEndpointProfile.
      this.updateEndpointProfile();
   }

   public final void updateEndpointProfile() {
      // Attaches the current identity id as the endpoint's user, so later events and targeting are
      // tied to that identity.
      try {
         EndpointProfile profile = this.pinpointManager.getTargetingClient().currentEndpoint();
         EndpointProfileUser user = new EndpointProfileUser();
         // This exception is caught by the method's own catch and only logged, so calling before
         // credentials exist leaves the endpoint unchanged.
         if (CredentialsHolder.credentialsProvider == null) {
            throw new IllegalStateException("credentialsProvider not initialized yet");
         }

         user.setUserId(CredentialsHolder.credentialsProvider.getIdentityId());
         profile.setUser(user);
         // The targeting client adds its attributes and metrics to the profile it updates.
         TargetingClient client = this.pinpointManager.getTargetingClient();

         client.updateEndpointProfile(profile);

      } catch (Exception exception) {
         Logger.error("AnalyticsManager", new StringBuilder("updateEndpointProfile: ")
                  .append(exception.toString()).toString());
      }
   }

   public final void sendEvent(AnalyticsEvent event) {
      // Submits right after recording, so each event is sent on its own instead of waiting for a
      // batch.
      try {
         this.pinpointManager.getAnalyticsClient().recordEvent(event);
         this.pinpointManager.getAnalyticsClient().submitEvents();

      } catch (Exception exception) {
         Logger.error("AnalyticsManager", new StringBuilder("sendEvent: ").append(exception.toString())
                  .toString());
      }
   }

   public static AnalyticsEvent addLoginProvider(AnalyticsEvent event) {
      // This check is not caught here; it propagates to the caller, where the send methods' try
      // blocks catch and log it.
      if (MemberPreference.preferences == null) {
         throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
      }
      // An absent stored provider name gives an empty attribute value.
      event.addAttribute("loginProvider", MemberPreference.preferences
               .getString("loginsProviderName", ""));
      return event;
   }

   public static AnalyticsEvent addDeviceInfo(AnalyticsEvent event) {
      event.addAttribute("mobileType", Build.MODEL);
      // For example, a release of 10 gives the value "android 10".
      event.addAttribute("osVersion", new StringBuilder("android ").append(Build.VERSION.RELEASE).toString());
      return event;
   }

   public final void sendSignInEvent() {
      try {
         // Sign-in also refreshes the endpoint profile after sending, so the endpoint's user id
         // follows the identity that just signed in.
         AnalyticsEvent event = this.pinpointManager.getAnalyticsClient().createEvent("_userauth.sign_in");
         addLoginProvider(event);
         addDeviceInfo(event);
         event.addAttribute("appVersion", "1.2.36(152)");
         this.sendEvent(event);
         this.updateEndpointProfile();
      } catch (Exception exception) {
         Logger.error("AnalyticsManager",
                  "sendSignInEvent: " + exception.toString());
      }

   }

   public final void sendSignUpEvent() {
      try {
         AnalyticsEvent event = this.pinpointManager.getAnalyticsClient().createEvent("_userauth.sign_up");
         // Sign-up takes the provider from CredentialsHolder, not from stored preferences as
         // sign-in and sign-out do.
         event.addAttribute("loginProvider",
                  CredentialsHolder.userPoolProvider);
         addDeviceInfo(event);
         event.addAttribute("appVersion", "1.2.36(152)");
         this.sendEvent(event);

      } catch (Exception exception) {
         Logger.error("AnalyticsManager",
                  "sendSignUpEvent: " + exception.toString());
      }

   }

   public final void sendSignOutEvent() {
      try {
         // Sign-out sends the event but does not refresh the endpoint profile.
         AnalyticsEvent event = this.pinpointManager.getAnalyticsClient().createEvent("_userauth.sign_out");
         addLoginProvider(event);
         addDeviceInfo(event);
         event.addAttribute("appVersion", "1.2.36(152)");
         this.sendEvent(event);
      } catch (Exception exception) {
         Logger.error("AnalyticsManager",
                  "sendSignOutEvent: " + exception.toString());
      }

   }

   /** Counts each request for a new sign-up code, with the address it was sent to. */
   public final void sendResendTokenEvent(String email, int tryCount) {
      try {
         AnalyticsEvent event = this.pinpointManager.getAnalyticsClient().createEvent("_userauth.resend_token");
         event.addAttribute("email", email);
         // The count is sent as text, e.g. 3 becomes "3".
         event.addAttribute("tryCount", String.valueOf(tryCount));
         addDeviceInfo(event);
         event.addAttribute("appVersion", "1.2.36(152)");
         this.sendEvent(event);
      } catch (Exception exception) {
         Logger.error("AnalyticsManager",
                  "sendResendTokenEvent: " + exception.toString());
      }

   }

   /**
    * Maps each numeric code to a readable attribute and sends one control event; codes outside the
    * listed cases become "unknown". Example: action 2, route 1, trigger 6, role 0, success true
    * gives unlock, ble, widget, owner and yes.
    */
   public final void sendActionWithType(int action, int route, int trigger, int role, boolean success) {
      try {
         AnalyticsEvent event = this.pinpointManager.getAnalyticsClient().createEvent("_sesame.control");
         addDeviceInfo(event);
         event.addAttribute("appVersion", "1.2.36(152)");
         String actionName;
         switch(action) {
            case 1:
               actionName = "lock";
               break;
            case 2:
               actionName = "unlock";
               break;
            default:
               actionName = "unknown";
         }

         String routeName;
         switch(route) {
            case 1:
               routeName = "ble";
               break;
            case 2:
               routeName = "mqtt";
               break;
            default:
               routeName = "unknown";
         }

         String triggerName;
         // Triggers 1 and 5 share "normal", 6 and 7 share "widget"; the default placed before case
         // 6 does not affect matching, since a switch selects by value, not position.
         switch(trigger) {
            case 1:
            case 5:
               triggerName = "normal";
               break;
            case 2:
               triggerName = "lockAll";
               break;
            case 3:
               triggerName = "knock";
               break;
            case 4:
               triggerName = "autoUnlock";
               break;
            default:
               triggerName = "unknown";
               break;
            case 6:
            case 7:
               triggerName = "widget";
         }

         String roleName;
         // Roles are numbered from 0, while action, route and trigger codes start at 1.
         switch(role) {
            case 0:
               roleName = "owner";
               break;
            case 1:
               roleName = "manager";
               break;
            case 2:
               roleName = "guest";
               break;
            default:
               roleName = "unknown";
         }

         String successName;
         if (success) {
            successName = "yes";
         } else {
            successName = "no";
         }

         event.addAttribute("action", actionName);
         event.addAttribute("route", routeName);
         event.addAttribute("trigger", triggerName);
         event.addAttribute("role", roleName);
         event.addAttribute("success", successName);
         this.sendEvent(event);

      } catch (Exception exception) {
         Logger.error("AnalyticsManager",
                  "sendActionWithType: " + exception.toString());
      }

   }

   /**
    * Fixed-capacity LIFO pool: acquire takes the most recently released object, release pushes
    * onto the end. Example with size 2: release a, release b, then release c returns false, and
    * acquire returns b.
    */
   public static class SimplePool<T> implements AnalyticsManager.ObjectPool<T> {
      private final Object[] pool;
      private int poolSize;

      public SimplePool(int maxPoolSize) {
         // A size of zero or less is rejected, since such a pool could never hold anything.
         if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
         } else {
            this.pool = new Object[maxPoolSize];
         }
      }

      @Override
      public T acquire() {
         // Clears the slot before shrinking so the pool keeps no reference to an object it has
         // handed out; returns null when empty.
         if (this.poolSize > 0) {
            int lastIndex = this.poolSize - 1;
            Object instance = this.pool[lastIndex];
            this.pool[lastIndex] = null;
            --this.poolSize;
            return (T) instance;
         } else {
            return null;
         }
      }

      @Override
      public boolean release(T instance) {
         // Scans the occupied slots by identity, not equals, so the same object cannot be held
         // twice; the scan takes one step per pooled object.
         int index = 0;

         boolean inPool;
         while(true) {
            if (index < this.poolSize) {
               if (this.pool[index] != instance) {
                  ++index;
                  continue;
               }

               inPool = true;
               break;
            }

            inPool = false;
            break;
         }

         if (inPool) {
            throw new IllegalStateException("Already in the pool!");
         } else if (this.poolSize < this.pool.length) {
            this.pool[this.poolSize] = instance;
            ++this.poolSize;
            return true;
         } else {
            // When full, the object is not stored and the caller gets false.
            return false;
         }
      }
   }

   /**
    * Capacity is fixed at 12; both operations take the same private lock, so an acquire and a
    * release cannot interleave on the shared array.
    */
   public static final class SynchronizedPool<T> extends AnalyticsManager.SimplePool<T> {
      private final Object lock = new Object();

      public SynchronizedPool() {
         super(12);
      }

      @Override
      public final T acquire() {
         synchronized (this.lock) {
            return super.acquire();
         }
      }

      @Override
      public final boolean release(T instance) {
         synchronized (this.lock) {
            return super.release(instance);
         }
      }
   }

   /**
    * Contract shared by both pools: acquire may return null, and release reports whether the
    * object was kept.
    */
   public interface ObjectPool<T> {
      T acquire();

      boolean release(T instance);
   }
}
