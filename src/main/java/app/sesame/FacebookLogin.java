/*
 * Wraps the Facebook SDK login state behind one lazily created instance. Login listeners store
 * results in pendingResult, and unregister posts them to the EventBus. The express-login and
 * account-update paths post ResultEvents directly, under request codes 1571 and 1587. Logout
 * clears the SDK's current token and profile and turns off the express_login_allowed preference.
 */
package app.sesame;

import android.content.SharedPreferences;

import co.elvotor.sesame.network.response.Federated;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.CallbackManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class FacebookLogin
{
    /**
     * Single instance of FacebookLogin.
     */
    private static FacebookLogin instance;

    /**
     * Login permissions for which we request.
     */
    public static List<String> permissions = Arrays.asList("email", "public_profile");

    /**
     * Pending async result.
     */
    public ResultEvent pendingResult = null;

    public CallbackManager loginHandle;

    /**
     * Gets the single instance of FacebookLogin.
     *
     * @return  Single instance of FacebookLogin.
     */
    public static FacebookLogin getInstance()
    {
        // The first call creates the instance, and later calls return the same object.
        if (instance == null)
        {
            instance = new FacebookLogin();
        }

        return instance;
    }

    /**
     * Posts the pending result, if any, and clears it.
     */
    public final void unregister()
    {
        // The result is posted and then always cleared, so each stored result is posted at most
        // once.
        if (pendingResult != null)
        {
            EventBus.getDefault().post(pendingResult);
        }

        pendingResult = null;
    }

    /**
     * Log out of API.
     */
    public static void logout()
    {
        AppState state = AppState.getInstance();
        // With the current token cleared, a later tryExpressLogin finds none and posts a failure
        // with error code 1331.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);

        SharedPreferences.Editor editor = state.preferences.edit();
        // apply() writes the preference change asynchronously.
        editor.putBoolean("express_login_allowed", false);
        editor.apply();
    }

    /**
     * Refreshes the current token and posts it under 1587 if it belongs to userId.
     */
    public final void tryUpdateAccount(String userId)
    {
        // TokenMatchCallback posts success only when the refreshed token's user id equals userId.
        // A null or different id, or a refresh error, posts failure code 1331.
        AccessToken.refreshCurrentAccessTokenAsync(new TokenMatchCallback(this, userId));
    }

    /**
     * Tries running an express login flow.
     *
     * @return False if there is no current access token.
     */
    public final boolean tryExpressLogin()
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // With no current token, the failure event is posted synchronously before false is
        // returned.
        if (token == null)
        {
            ResultEvent result = new ResultEvent<>();
            result.requestCode = 1571;
            result.errorCode = 1331;
            result.success = false;
            EventBus.getDefault().post(result);

            return false;
        }

        Date now = new Date();
        // A token whose expiry instant equals now is not treated as expired. After expiry, true is
        // returned at once and the event is posted later from a callback.
        if (now.after(token.getExpires()))
        {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback()
            {
                @Override
                public final void OnTokenRefreshed(AccessToken token)
                {
                    Federated federated = new Federated("Facebook", token.getToken());
                    ResultEvent result = new ResultEvent<>();
                    result.requestCode = 1571;
                    result.success = true;
                    result.result = federated;

                    EventBus.getDefault().post(result);
                }

                @Override
                public final void OnTokenRefreshFailed(FacebookException e)
                {
                    ResultEvent result = new ResultEvent<>();
                    result.requestCode = 1571;
                    result.errorCode = 1331;
                    result.success = false;
                    // The refresh failure uses the same error code as the missing-token case, plus
                    // the exception text.
                    result.errorMessage = e.toString();

                    EventBus.getDefault().post(result);
                }
            });

            return true;
        }

        // An unexpired token is posted synchronously before true is returned.
        Federated federated = new Federated("Facebook", token.getToken());
        ResultEvent result = new ResultEvent<>();
        result.requestCode = 1571;
        result.success = true;
        result.result = federated;

        EventBus.getDefault().post(result);
        return true;
    }
}
