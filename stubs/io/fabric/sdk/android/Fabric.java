// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served on Maven Central): starts the given kits
// once per process.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Fabric {
    private static Fabric singleton;
    private static final Logger LOGGER = new Logger() {
        @Override
        public void e(String tag, String text, Throwable throwable) {
            Log.e(tag, text, throwable);
        }
    };

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** The logger the kits write to: the platform log. */
    public static Logger getLogger() {
        return LOGGER;
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                List<Kit> list = new ArrayList<>();
                Collections.addAll(list, kits);
                for (Kit kit : list) {
                    kit.onStart(applicationContext);
                }
                singleton = new Fabric(list);
            }
            return singleton;
        }
    }
}
