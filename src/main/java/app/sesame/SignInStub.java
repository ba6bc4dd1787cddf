/*
 * A binder stub that attaches its descriptor so in-process lookups find this object, and turns
 * transactions into calls to the abstract signOut and syncAccount with an empty no-exception
 * reply.
 */
package app.sesame;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of com.google.android.gms.auth.api.signin.internal.IRevocationService: transaction 1
 * signs out, 2 syncs the account.
 */
public abstract class SignInStub extends BaseStub {
    public SignInStub() {
        attachInterface(this, "com.google.android.gms.auth.api.signin.internal.IRevocationService");
    }

    public abstract void signOut() throws RemoteException;

    public abstract void syncAccount() throws RemoteException;

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes that dispatchTransact handles finish here before the switch.
        if (dispatchTransact(code, data, reply, flags)) {
            return true;
        }
        switch (code) {
            case 1:
                signOut();
                reply.writeNoException();
                return true;
            case 2:
                syncAccount();
                reply.writeNoException();
                return true;
            default:
                // Other codes return false, marking the transaction unhandled.
                return false;
        }
    }
}
