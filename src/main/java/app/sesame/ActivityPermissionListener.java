/*
 * Turns the outcome of a Facebook login started from an Activity into a ResultEvent stored in the
 * shared FacebookLogin's pendingResult, where FacebookLogin.unregister later posts and clears it.
 * If a successful login lacks any permission in FacebookLogin.permissions, it starts another login
 * instead of storing a result.
 */
package app.sesame;

import android.app.Activity;

import co.elvotor.sesame.network.response.Federated;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ActivityPermissionListener implements Listeners.ResultListener
{
    private FacebookLogin facebookLogin;
    private Activity activity;

    public ActivityPermissionListener(FacebookLogin facebookLogin, Activity activity)
    {
        this.facebookLogin = facebookLogin;
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result)
    {
        PermissionResult permissionResult = (PermissionResult) result;
        // With no access token, nothing is stored and any earlier pendingResult stays as it was.
        if (permissionResult.accessToken != null)
        {
            Set<String> grantedPermissions = permissionResult.grantedPermissions;
            List<String> deniedPermissions = new ArrayList<>();
            // For example, granted {public_profile} checked against email and public_profile
            // leaves denied = [email].
            for (String permission : FacebookLogin.permissions)
            {
                if (!grantedPermissions.contains(permission))
                {
                    deniedPermissions.add(permission);
                }
            }

            if (!deniedPermissions.isEmpty())
            {
                AppState state = AppState.getInstance();

                // The whole requested list is validated and requested again, not only the denied
                // entries, and no result is stored for this attempt.
                AppState.validateReadPermissions(FacebookLogin.permissions);

                PermissionContract.PermissionRequest request = state.createLoginRequest(FacebookLogin.permissions);
                state.startLogin(new AppState.PermissionCallback(activity), request);
                return;
            }

            Federated federated = new Federated("Facebook", permissionResult.accessToken.getToken());
            // Replaces any earlier pending result.
            facebookLogin.pendingResult = new ResultEvent<>();
            facebookLogin.pendingResult.requestCode = 1570;
            facebookLogin.pendingResult.success = true;
            facebookLogin.pendingResult.result = federated;
        }
    }

    @Override
    public final void onError(FacebookException e)
    {
        // A failure also replaces any pending result under request code 1570 and carries the
        // exception text.
        facebookLogin.pendingResult = new ResultEvent<>();
        facebookLogin.pendingResult.requestCode = 1570;
        facebookLogin.pendingResult.errorMessage = e.toString();
        facebookLogin.pendingResult.success = false;
    }
}
