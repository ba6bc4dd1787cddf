/*
 * Wraps a Context to read package info, application info and labels from the package manager, and
 * to check whether a package belongs to a uid.
 */
package app.sesame;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageHelper {
    private Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    public final PackageInfo getPackageInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(pkgName, flags);
    }

    @TargetApi(19)
    public final boolean isPackageOfUid(int uid, String pkgName) {
        // On KitKat and newer, AppOpsManager.checkPackage does the check and reports a mismatch by
        // throwing SecurityException, which becomes false.
        if (SdkVersionCheck.isNewerThanOrEqualToKitkat()) {
            try {
                ((AppOpsManager) this.context.getSystemService("appops")).checkPackage(uid, pkgName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        // Older releases fall back to scanning the packages registered for the uid; a null name or
        // a uid with no packages gives false.
        String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
        if (pkgName != null && packagesForUid != null) {
            for (int i = 0; i < packagesForUid.length; i++) {
                if (pkgName.equals(packagesForUid[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public final ApplicationInfo getApplicationInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(pkgName, flags);
    }

    public final CharSequence getApplicationLabel(String pkgName) throws PackageManager.NameNotFoundException {
        // The ApplicationInfo is fetched with flags 0 first, so an unknown package throws
        // NameNotFoundException before any label is read.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(pkgName, 0));
    }
}
