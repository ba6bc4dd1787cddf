/*
 * Gives version policies a module's local and remote version numbers; only the remote lookup may
 * throw LoadingException.
 */
package app.sesame;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

public interface DynamiteModuleVersionSource {
    int getRemoteVersion(Context context, String moduleId, boolean flag) throws DynamiteModule.LoadingException;

    int getLocalVersion(Context context, String moduleId);
}
