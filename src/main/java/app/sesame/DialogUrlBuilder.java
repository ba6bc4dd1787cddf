/*
 * Builds the Uri of a Facebook dialog from the SDK's dialog authority, a path of the Graph API
 * version followed by /dialog/ and the action, and the given parameters; a null Bundle becomes an
 * empty one.
 */
package app.sesame;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.internal.ServerProtocol;
import com.facebook.internal.Utility;

public final class DialogUrlBuilder {
    public Uri uri;

    public DialogUrlBuilder(String action, Bundle parameters) {
        if (parameters == null) {
            parameters = new Bundle();
        }
        uri = Utility.buildUri(
                ServerProtocol.getDialogAuthority(),
                FacebookSdk.getGraphApiVersion() + "/dialog/" + action, parameters);
    }
}
