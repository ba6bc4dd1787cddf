/*
 * Binder interface with one remote call that returns an Android account.
 */
package app.sesame;

import android.accounts.Account;
import android.os.IInterface;
import android.os.RemoteException;

public interface AccountAccessor extends IInterface {
    Account getAccount() throws RemoteException;
}
