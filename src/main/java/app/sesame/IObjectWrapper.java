/*
 * Binder interface under the descriptor string used below. Stub registers itself under that
 * descriptor.
 */
package app.sesame;

import android.os.IBinder;
import android.os.IInterface;

public interface IObjectWrapper extends IInterface {

    public static class Stub extends BaseStub implements IObjectWrapper {
        public Stub() {
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static IObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            // A null binder yields null; a same-process binder implementing the interface is
            // returned as is; any other binder is wrapped in ObjectWrapperProxy.
            return queryLocalInterface instanceof IObjectWrapper ? (IObjectWrapper) queryLocalInterface : new ObjectWrapperProxy(iBinder);
        }
    }
}
