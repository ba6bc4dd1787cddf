/*
 * Always queries the remote version with flag true, even when a local version exists, then picks
 * like the remote-preferring policy: 0 when both are 0, 1 when remote is at least local, -1
 * otherwise. Example: local 4, remote 0 gives -1.
 */
package app.sesame;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

public final class DynamiteLoaderRemoteCheck implements DynamiteModule.VersionPolicy {
    @Override
    public final DynamiteResult selectModule(Context context, String str, DynamiteModuleVersionSource dynamiteModuleVersionSource) throws DynamiteModule.LoadingException {
        DynamiteResult result = new DynamiteResult();
        result.localVersion = dynamiteModuleVersionSource.getLocalVersion(context, str);
        result.remoteVersion = dynamiteModuleVersionSource.getRemoteVersion(context, str, true);
        if (result.localVersion == 0 && result.remoteVersion == 0) {
            result.selection = 0;
        } else if (result.remoteVersion >= result.localVersion) {
            result.selection = 1;
        } else {
            result.selection = -1;
        }
        return result;
    }
}
