/*
 * Holds one process-wide router that start wires into the application's activity lifecycle. The
 * launch intent of every freshly created activity is passed to route, which hands sesame-scheme
 * URIs to the configured listener when the settings are enabled. Settings are built with
 * newSettings, filled in by the caller and stored by start. Until start runs, route does nothing.
 */
package app.sesame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Routes the links that notifications open (sesame://...) to the screen they name. Once started,
 * every screen opened with such a link hands it to the listener.
 */
public final class NotificationRouter {
    private static NotificationRouter instance;

    public boolean verbose;
    private Settings settings;

    /** How the router logs: 0 quiet up to 5 everything. */
    public static final class Mode {
        public static final int DEFAULT = 0;

        private Mode() {
        }
    }

    /** Told about each opened link. */
    public interface Listener {
        void onRoute(Activity activity, Uri uri);
    }

    public static final class Settings {
        final Context context;
        public Listener listener;
        public int logLevel = Mode.DEFAULT;
        public boolean enabled;

        Settings(Context context) {
            // Keeping the application context lets start cast it to Application to register the
            // lifecycle callbacks.
            this.context = context.getApplicationContext();
        }
    }

    public static synchronized NotificationRouter getInstance() {
        if (instance == null) {
            instance = new NotificationRouter();
        }
        return instance;
    }

    public static Settings newSettings(Context context) {
        return new Settings(context);
    }

    /**
     * Each call replaces the stored settings and adds another callback set; after two calls, each
     * link reaches the listener twice.
     */
    public static void start(Settings settings) {
        final NotificationRouter router = getInstance();
        router.settings = settings;
        ((Application) settings.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A non-null saved state means the activity is being recreated, so its intent was
                // already routed.
                if (savedInstanceState == null) {
                    router.route(activity, activity.getIntent());
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    void route(Activity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // Routing ends quietly when any piece is missing: no settings, disabled, no listener, no
        // data URI, or a scheme other than sesame, compared case-sensitively.
        if (settings == null || !settings.enabled || settings.listener == null || uri == null
                || !"sesame".equals(uri.getScheme())) {
            return;
        }
        // Logs when verbose is set or logLevel is above 3, for example 4 or 5.
        if (verbose || settings.logLevel > 3) {
            Logger.debug("NotificationRouter", "route: " + uri);
        }
        settings.listener.onRoute(activity, uri);
    }
}
