/*
 * Client half of a Binder interface for reading flags. Each method fills a parcel from BaseProxy
 * in a fixed order and sends it under a fixed transaction code. init sends a wrapped object and
 * reads no reply. Each getter sends a flag name, a default of its own type and an int type, then
 * reads one value of that type back from the reply.
 */
package app.sesame;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calling side of FlagProvider; codes 1 to 5 and the write order match FlagProviderStub.
 */
public final class FlagProviderProxy extends BaseProxy implements FlagProvider {
    FlagProviderProxy(IBinder binder) {
        super(binder, "com.google.android.gms.flags.IFlagProvider");
    }

    @Override
    public final void init(IObjectWrapper wrapper) throws RemoteException {
        Parcel parcel = obtainParcel();
        ParcelUtil.writeStrongInterface(parcel, wrapper);
        transact(1, parcel);
    }

    @Override
    public final boolean getBooleanFlagValue(String name, boolean seed, int type) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(name);
        // Fields are read positionally by the receiver, so the order name, default, type must stay
        // as written. Swapping two writes of the same type would still go through, but with wrong
        // values.
        ParcelUtil.writeBoolean(parcel, seed);
        parcel.writeInt(type);
        Parcel reply = transactForResult(2, parcel);
        // The single result is read before the reply is recycled, because a recycled parcel must
        // not be read.
        boolean result = ParcelUtil.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final int getIntFlagValue(String name, int seed, int type) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(name);
        parcel.writeInt(seed);
        parcel.writeInt(type);
        Parcel reply = transactForResult(3, parcel);
        // Reads exactly one int, matching the one value the reply for code 3 carries.
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final long getLongFlagValue(String name, long seed, int type) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(name);
        parcel.writeLong(seed);
        parcel.writeInt(type);
        Parcel reply = transactForResult(4, parcel);
        // Reads one long; the reply is recycled only after the value is copied out.
        long result = reply.readLong();
        reply.recycle();
        return result;
    }

    @Override
    public final String getStringFlagValue(String name, String seed, int type) throws RemoteException {
        Parcel parcel = obtainParcel();
        parcel.writeString(name);
        parcel.writeString(seed);
        parcel.writeInt(type);
        Parcel reply = transactForResult(5, parcel);
        // The string read back may be null if the remote side wrote null.
        String result = reply.readString();
        reply.recycle();
        return result;
    }
}
