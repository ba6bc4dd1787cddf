package app.sesame;

import android.net.Uri;
import android.os.Bundle;

public final class DialogUrlBuilder {
    public Uri uri;

    public DialogUrlBuilder(String action, Bundle parameters) {
        // A null map becomes an empty Bundle. The path is the API version, then "/dialog/", then
        // the action.
        if (parameters == null) {
            parameters = new Bundle();
        }
        uri = UriUtils.buildUri(
                ServerHosts.getDialogAuthority(),
                ExecutorHolder.getApiVersion() + "/dialog/" + action, parameters);
    }
}
