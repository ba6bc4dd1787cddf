package app.sesame;

import co.elvotor.sesame.network.response.Federated;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

/**
 * Access token callback for verifying user ID.
 */
public final class TokenMatchCallback implements AccessToken.AccessTokenRefreshCallback
{
    /**
     * FacebookLogin instance.
     */
    private FacebookLogin facebookLogin;

    /**
     * User ID of account which request applies to.
     */
    private String userId;

    /**
     * Constructor.
     *
     * @param facebookLogin FacebookLogin instance.
     * @param userId        User ID of account which request applies to.
     */
    public TokenMatchCallback(FacebookLogin facebookLogin, String userId)
    {
        // With a null userId every token fails the check below, because equals never matches null.
        this.facebookLogin = facebookLogin;
        this.userId = userId;
    }

    /**
     * Called when the access token was obtained.
     *
     * @param token Facebook access token.
     */
    @Override
    public final void OnTokenRefreshed(AccessToken token)
    {
        // A token with no user ID counts as a mismatch. A token for another account is rejected
        // with the same code and error code as a failed fetch, but without a message.
        if (token.getUserId() == null || !token.getUserId().equals(userId))
        {
            ResultEvent result = new ResultEvent<>();
            result.requestCode = 1587;
            result.success = false;
            result.errorCode = 1331;
            EventBus.getDefault().post(result);

            return;
        }

        // Reached only when the user IDs match, so the posted token belongs to the requested
        // account.
        Federated federated = new Federated("Facebook", token.getToken());
        ResultEvent result = new ResultEvent<>();
        result.requestCode = 1587;
        result.success = true;
        result.result = federated;

        EventBus.getDefault().post(result);
    }

    /**
     * Called when obtaining the access token failed.
     *
     * @param e Facebook error instance.
     */
    @Override
    public final void OnTokenRefreshFailed(FacebookException e)
    {
        ResultEvent result = new ResultEvent<>();
        result.requestCode = 1587;
        result.errorCode = 1331;
        result.success = false;
        result.errorMessage = e.toString();

        EventBus.getDefault().post(result);
    }
}
