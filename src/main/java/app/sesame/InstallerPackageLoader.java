/*
 * Finds the package that installed this app by asking the PackageManager. The class passes itself
 * to a ResultCache as the loader. Any exception is logged through the Fabric logger and turned
 * into null.
 */
package app.sesame;

import android.content.Context;
import android.content.pm.PackageManager;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Logger;

public final class InstallerPackageLoader implements ValueLoader {

    private final ValueLoader<String> loader = this;
    private final ResultCache<String> cache = new ResultCache<>();

    public final String getInstallerPackageName(Context context) {
        try {
            final String installerPackageName = cache.get(context, loader);
            // load stores a missing installer as an empty string, so that case is turned back into
            // null here.
            return "".equals(installerPackageName) ? null : installerPackageName;
        } catch (Exception e) {
            Logger logger = Fabric.getLogger();
            final String message = "Failed to determine installer package name";
            logger.e("Fabric", message, e);
            return null;
        }
    }

    @Override
    public final Object load(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        String result = pm.getInstallerPackageName(context.getPackageName());
        if (result == null) {
            result = "";
        }
        return result;
    }
}
