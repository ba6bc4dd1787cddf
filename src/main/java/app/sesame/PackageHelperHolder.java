/*
 * Process-wide holder that creates one PackageHelper on the first request and returns that same
 * helper afterwards.
 */
package app.sesame;

import android.content.Context;

public final class PackageHelperHolder {
    private static PackageHelperHolder INSTANCE = new PackageHelperHolder();
    private PackageHelper helper = null;

    /**
     * Synchronized so that concurrent first calls build only one helper.
     */
    private final synchronized PackageHelper getHelperLocked(Context context) {
        Context context2;
        if (this.helper == null) {
            // The application context is used when there is one, and the given context otherwise.
            // Once the helper exists, the context passed in later calls is ignored.
            if (context.getApplicationContext() == null) {
                context2 = context;
            } else {
                context2 = context.getApplicationContext();
            }
            this.helper = new PackageHelper(context2);
        }
        return this.helper;
    }

    public static PackageHelper getHelper(Context context) {
        return INSTANCE.getHelperLocked(context);
    }
}
