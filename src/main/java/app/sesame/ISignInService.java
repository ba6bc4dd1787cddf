/*
 * Declares the remote sign-in calls: sign in, sign out and revoke access. Each takes the options
 * that describe the account request and the callbacks that receive its answer, and throws
 * RemoteException when the binder call itself fails.
 */
package app.sesame;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Binder interface com.google.android.gms.auth.api.signin.internal.ISignInService: each call answers
 * through the callbacks it is given.
 */
interface ISignInService extends IInterface {
    void signIn(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException;

    void signOut(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException;

    void revokeAccess(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException;
}
