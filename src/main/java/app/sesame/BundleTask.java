/*
 * Runnable carrying a SessionCallback and a Bundle, which SessionCallback posts to its main-thread
 * handler when a bundle result arrives.
 */
package app.sesame;

import android.os.Bundle;

public final class BundleTask implements Runnable {

        final SessionCallback sessionCallback;
        final Bundle bundle;

        BundleTask(SessionCallback cb, Bundle bun) {
            sessionCallback = cb;
            bundle = bun;
        }

        @Override
        public final void run() {
        }

        public BundleTask() {
            this(null, null);
        }
    }
