package app.sesame;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * The outcome of a Facebook login: the new token, and which of the requested permissions were
 * granted and which declined.
 */
public final class PermissionResult {
    public final AccessToken accessToken;
    public final Set<String> grantedPermissions;
    public final Set<String> declinedPermissions;

    public PermissionResult(AccessToken accessToken, Set<String> grantedPermissions,
                            Set<String> declinedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = grantedPermissions;
        this.declinedPermissions = declinedPermissions;
    }
}
