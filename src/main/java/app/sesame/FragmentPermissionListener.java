/*
 * Handles the outcome of a Facebook login started from a support Fragment and stores a ResultEvent
 * in FacebookLogin.pendingResult for unregister to post. A login that misses any requested
 * permission is restarted through AppState instead of producing a result.
 */
package app.sesame;

import android.support.v4.app.Fragment;

import co.elvotor.sesame.network.response.Federated;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class FragmentPermissionListener implements Listeners.ResultListener
{
    private FacebookLogin facebookLogin;
    private Fragment fragment;

    public FragmentPermissionListener(FacebookLogin facebookLogin, Fragment fragment)
    {
        this.facebookLogin = facebookLogin;
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object result)
    {
        PermissionResult permissionResult = (PermissionResult) result;
        if (permissionResult.accessToken != null)
        {
            Set<String> grantedPermissions = permissionResult.grantedPermissions;
            List<String> deniedPermissions = new ArrayList<>();
            // Collects each entry of FacebookLogin.permissions that is absent from the granted
            // set.
            for (String permission : app.sesame.FacebookLogin.permissions)
            {
                if (!grantedPermissions.contains(permission))
                {
                    deniedPermissions.add(permission);
                }
            }

            if (!deniedPermissions.isEmpty())
            {
                // The full permission list is requested again from the same fragment, and no
                // result is stored for this attempt.
                AppState.getInstance().logInWithReadPermissions(fragment, app.sesame.FacebookLogin.permissions);
                return;
            }

            Federated federated = new Federated("Facebook", permissionResult.accessToken.getToken());
            // Overwrites any earlier pending result.
            facebookLogin.pendingResult = new ResultEvent<>();
            facebookLogin.pendingResult.requestCode = 1570;
            facebookLogin.pendingResult.success = true;
            facebookLogin.pendingResult.result = federated;
        }
    }

    @Override
    public final void onError(FacebookException e)
    {
        // Errors are stored under the same request code 1570 with success false.
        facebookLogin.pendingResult = new ResultEvent<>();
        facebookLogin.pendingResult.requestCode = 1570;
        facebookLogin.pendingResult.errorMessage = e.toString();
        facebookLogin.pendingResult.success = false;
    }
}
