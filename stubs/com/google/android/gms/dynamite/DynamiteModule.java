// Stand-in for Google Play services' com.google.android.gms.dynamite.DynamiteModule (not served on Maven
// Central): the version policies that choose between a local and a remote module. VersionPolicy and
// if_ are the two names the code gives to the policy, zzc the name of its checked failure.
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

    public static final class zzc extends LoadingException {
        public zzc(String message) {
            super(message);
        }
    }

    public interface VersionPolicy {
        DynamiteResult selectModule(Context context, String moduleId, DynamiteModuleVersionSource versions) throws LoadingException;
    }

    public interface if_ {
        DynamiteResult ˎ(Context context, String moduleId, DynamiteModuleVersionSource versions) throws zzc;
    }
}
