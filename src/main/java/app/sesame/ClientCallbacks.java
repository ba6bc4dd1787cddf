package app.sesame;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Hears how an API client's sign-in went: the account and scopes, or the error.
 */
interface ClientCallbacks {
    void dispatchError(ConnectionResult connectionResult);

    void onSignInSuccess(AccountAccessor accountAccessor, Set<Scope> scopes);
}
