// Stand-in for Google Play services' com.google.android.gms.dynamite.DynamiteModule (not served on Maven
// Central): the version policies that choose between a local and a remote module.
package com.google.android.gms.dynamite;

import android.content.Context;

import app.sesame.DynamiteModuleVersionSource;
import app.sesame.DynamiteResult;

public final class DynamiteModule {
    private DynamiteModule() {
    }

    public static class LoadingException extends Exception {
        public LoadingException(String message) {
            super(message);
        }
    }

    public interface VersionPolicy {
        DynamiteResult selectModule(Context context, String moduleId, DynamiteModuleVersionSource versions) throws LoadingException;
    }
}
