/*
 * Performs one-time, process-wide setup: initialize loads a module through CreatorLoader and
 * stores its factory and factory handle in MapsFactories' static fields. A class lock and a static
 * flag guard that setup. Instances only hold the Factory and ServiceDelegate given to the
 * constructor.
 */
package app.sesame;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.model.RuntimeRemoteException;

public final class MapsInitializer2 {

    /**
     * Read and written only inside the class lock in initialize, and set only after both static
     * fields are stored.
     */
    private static boolean initialized = false;

    public interface Factory {
        <T extends Product> T create();
    }

    public Factory factory;
    public ServiceDelegate delegate;

    public MapsInitializer2(ServiceDelegate frag, Factory fac) {
        factory = fac;
        delegate = frag;
    }

    /**
     * Returns 0 once setup has succeeded, whether now or earlier. If Play services is unavailable,
     * it returns that exception's error code; a RemoteException is rethrown unchecked. Both cases
     * leave initialized false, so a later call retries. MapsFactories.delegate is written only
     * while still null, keeping any value set before.
     */
    public static int initialize(Context context) {
        synchronized (MapsInitializer2.class) {
            Preconditions.checkNotNull(context, "Context is null");
            if (!initialized) {
                ModuleContext module;
                try {
                    module = CreatorLoader.getCreator(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    return e.errorCode;
                }
                try {
                    MapsFactories.factory = Preconditions.checkNotNull(module.getFactory());
                    FactoryHandle handle = module.getFactoryHandle();
                    if (MapsFactories.delegate == null)
                        MapsFactories.delegate = Preconditions.checkNotNull(handle);
                } catch (RemoteException remoteException) {
                    throw new RuntimeRemoteException(remoteException);
                }
                initialized = true;
            }
            return 0;
        }
    }


    public MapsInitializer2() {}
}
