/*
 * Client-side Binder proxy for the sign-in service named in the constructor. Each call writes the
 * callbacks interface and then the GoogleSignInOptions into a parcel from obtainParcel, and sends
 * it with transact under a code specific to that method. The three methods differ only in that
 * code, so the write order of callbacks before options must match what the service reads.
 */
package app.sesame;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInServiceProxy extends BaseProxy implements ISignInService {
    SignInServiceProxy(IBinder binder) {
        // The descriptor is passed to BaseProxy with the binder; a Binder interface token must
        // match the service's descriptor exactly.
        super(binder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
    }

    @Override
    public final void revokeAccess(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel parcel = obtainParcel();
        ParcelUtil.writeStrongInterface(parcel, callbacks);
        ParcelUtil.writeParcelable(parcel, googleSignInOptions);
        transact(103, parcel);
    }

    @Override
    public final void signOut(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel parcel = obtainParcel();
        ParcelUtil.writeStrongInterface(parcel, callbacks);
        ParcelUtil.writeParcelable(parcel, googleSignInOptions);
        transact(102, parcel);
    }

    @Override
    public final void signIn(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel parcel = obtainParcel();
        ParcelUtil.writeStrongInterface(parcel, callbacks);
        ParcelUtil.writeParcelable(parcel, googleSignInOptions);
        transact(101, parcel);
    }
}
