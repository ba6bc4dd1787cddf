package app.sesame;

import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.ServiceInterface;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

/**
 * The v2 client of CredentialsHolder under the names the procedures use, with its service
 * interfaces.
 */
public final class ApiClient2 extends CredentialsHolder {
    public static AccountInterface account;
    public static AccountInterface accountInterface;
    public static AccountInterface accountService;
    public static AccountInterface instance;
    public static ServiceInterface service;

    public static CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /** Drops the identity pool's logins and cached credentials before logins are set again. */
    public static void refreshProviders() {
        if (credentialsProvider != null) {
            credentialsProvider.clear();
        }
    }
}
