/*
 * Server side of the flag provider binder. It registers itself under the flag-provider descriptor
 * and turns incoming binders into FlagProvider. Each numbered transaction is unpacked into a call
 * on the abstract FlagProvider methods, and the result is written back to the reply parcel.
 */
package app.sesame;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class FlagProviderStub extends BaseStub implements FlagProvider {
    /**
     * Construct the stub and attach it to the interface.
     */
    public FlagProviderStub() {
        // Registering under this descriptor is what lets asInterface hand this same object back to
        // callers in the same process.
        attachInterface(this, "com.google.android.gms.flags.IFlagProvider");
    }

    /**
     * Cast an IBinder object into an com.google.android.gms.flags.IFlagProvider interface,
     * generating a proxy if needed.
     */
    public static FlagProvider asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // Only an object that actually implements FlagProvider is returned directly; any other
        // binder is wrapped.
        IInterface iin = obj.queryLocalInterface("com.google.android.gms.flags.IFlagProvider");
        if (iin instanceof FlagProvider) {
            return (FlagProvider)iin;
        }
        return new FlagProviderProxy(obj);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes handled by BaseStub's dispatchTransact come first; only the codes it declines
        // reach the switch.
        if (dispatchTransact(code, data, reply, flags)) {
            return true;
        }
        // Codes 1 to 5 map to init and to the boolean, int, long and string getters. Arguments are
        // read in the order the caller wrote them: name, then seed, then type.
        switch (code) {
            case 1: {
                init(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
                // The no-exception header goes before any result, so the caller can check for an
                // exception before it reads the value.
                reply.writeNoException();
                return true;
            }
            case 2: {
                boolean _result = getBooleanFlagValue(data.readString(), ParcelUtil.readBoolean(data), data.readInt());
                reply.writeNoException();
                ParcelUtil.writeBoolean(reply, _result);
                return true;
            }
            case 3: {
                int _result = getIntFlagValue(data.readString(), data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 4: {
                long _result = getLongFlagValue(data.readString(), data.readLong(), data.readInt());
                reply.writeNoException();
                reply.writeLong(_result);
                return true;
            }
            case 5: {
                String _result = getStringFlagValue(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            // Returning false tells the binder framework that the code was not handled.
            default: {
                return false;
            }
        }
    }
}
