/*
 * Picks between a local and a remote module version: selection 0 when both versions are 0, -1 for
 * local, 1 for remote, with ties going to local. The remote lookup's flag is false when a local
 * version exists and true otherwise. Example: local 3, remote 3 gives -1; local 0, remote 2 gives
 * 1.
 */
package app.sesame;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

public final class DynamiteLoaderPreferLocal implements DynamiteModule.VersionPolicy {
    @Override
    public final DynamiteResult selectModule(Context context, String str, DynamiteModuleVersionSource dynamiteModuleVersionSource) throws DynamiteModule.LoadingException {
        DynamiteResult result = new DynamiteResult();
        result.localVersion = dynamiteModuleVersionSource.getLocalVersion(context, str);
        if (result.localVersion != 0) {
            result.remoteVersion = dynamiteModuleVersionSource.getRemoteVersion(context, str,
                    false);
        } else {
            result.remoteVersion = dynamiteModuleVersionSource.getRemoteVersion(context, str,
                    true);
        }
        if (result.localVersion == 0 && result.remoteVersion == 0) {
            result.selection = 0;
        } else if (result.localVersion >= result.remoteVersion) {
            result.selection = -1;
        } else {
            result.selection = 1;
        }
        return result;
    }
}
