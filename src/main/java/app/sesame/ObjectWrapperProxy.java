package app.sesame;

import android.os.IBinder;

/**
 * Calling side of IObjectWrapper; the interface has no calls of its own.
 */
public final class ObjectWrapperProxy extends BaseProxy implements IObjectWrapper {
    ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
