/*
 * Chooses between a module's local and remote versions, both read from the given source: selection
 * is 0 when both are 0, -1 when local is at least remote (ties included), and 1 when remote is
 * newer. For example, local 3 and remote 5 give 1, while local 5 and remote 5 give -1.
 */
package app.sesame;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

public final class DynamiteVersionPolicy implements DynamiteModule.VersionPolicy {
    @Override
    public final DynamiteResult selectModule(Context context, String moduleId, DynamiteModuleVersionSource versionSource) throws DynamiteModule.LoadingException {
        DynamiteResult dynamiteResult = new DynamiteResult();
        dynamiteResult.localVersion = versionSource.getLocalVersion(context, moduleId);
        dynamiteResult.remoteVersion = versionSource.getRemoteVersion(context, moduleId, true);
        if (dynamiteResult.localVersion == 0 && dynamiteResult.remoteVersion == 0) {
            dynamiteResult.selection = 0;
        } else if (dynamiteResult.localVersion >= dynamiteResult.remoteVersion) {
            dynamiteResult.selection = -1;
        } else {
            dynamiteResult.selection = 1;
        }
        return dynamiteResult;
    }
}
