package app.sesame;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

/**
 * Loads the maps module from the Google Play services package, once per process.
 */
final class CreatorLoader {
    private static final String CREATOR_CLASS = "com.google.android.gms.maps.internal.CreatorImpl";
    private static ModuleContext creator;

    private CreatorLoader() {
    }

    /** Throws when Play services is missing, too old or disabled on this device. */
    static synchronized ModuleContext getCreator(Context context) throws GooglePlayServicesNotAvailableException {
        Preconditions.checkNotNull(context);
        if (creator != null) {
            return creator;
        }
        int status = PlayServicesUtilCore.checkAvailability(context, -1);
        if (status != 0) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        try {
            Context remote = context.createPackageContext("com.google.android.gms",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            creator = (ModuleContext) remote.getClassLoader().loadClass(CREATOR_CLASS).newInstance();
            return creator;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the maps module " + CREATOR_CLASS, e);
        }
    }
}
