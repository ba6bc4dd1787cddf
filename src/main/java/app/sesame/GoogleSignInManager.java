package app.sesame;

import android.content.Intent;

import co.elvotor.sesame.network.response.Federated;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Holds the Google sign-in client and turns its answers into result events: 1570 for an
 * interactive sign-in (kept pending until the screen listens again), 1571 for a silent one that
 * restores a session, 1587 for a refresh of a linked account.
 */
public final class GoogleSignInManager {
    public static GoogleSignInManager instance;

    public GoogleSignInClient signInClient;

    /** The result of the last interactive sign-in, not yet posted. */
    public ResultEvent<Federated> pendingResponse;

    public static GoogleSignInManager instance() {
        if (instance == null) {
            instance = new GoogleSignInManager();
        }
        return instance;
    }

    /** Only request code 600, the sign-in activity's, is handled. */
    public void onActivityResult(int requestCode, Intent data) {
        if (requestCode != 600) {
            return;
        }
        pendingResponse = resultOf(1570, GoogleSignIn.getSignedInAccountFromIntent(data), null);
    }

    /** Posts the pending result, if any, and clears it. */
    public void clearPending() {
        if (pendingResponse != null) {
            EventBus.getDefault().post(pendingResponse);
        }
        pendingResponse = null;
    }

    /**
     * Signs in again without asking the user. Returns false, after posting a failed 1571, when
     * there is no client.
     */
    public boolean requestSignIn() {
        if (signInClient == null) {
            ResultEvent<Federated> result = new ResultEvent<>();
            result.requestCode = 1571;
            result.success = false;
            result.errorCode = 1331;
            EventBus.getDefault().post(result);
            return false;
        }
        signInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                EventBus.getDefault().post(resultOf(1571, task, null));
            }
        });
        return true;
    }

    /** Fetches a fresh token for the linked account; an account other than userId fails. */
    public void tryUpdateAccount(final String userId) {
        if (signInClient == null) {
            return;
        }
        signInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                EventBus.getDefault().post(resultOf(1587, task, userId));
            }
        });
    }

    private static ResultEvent<Federated> resultOf(int requestCode, Task<GoogleSignInAccount> task, String userId) {
        ResultEvent<Federated> result = new ResultEvent<>();
        result.requestCode = requestCode;
        GoogleSignInAccount account = task.isSuccessful() ? task.getResult() : null;
        if (account == null || (userId != null && !userId.equals(account.getId()))) {
            result.success = false;
            result.errorCode = 1331;
            if (task.getException() != null) {
                result.errorMessage = task.getException().toString();
            }
            return result;
        }
        result.success = true;
        result.result = new Federated("Google", account.getIdToken());
        return result;
    }
}
