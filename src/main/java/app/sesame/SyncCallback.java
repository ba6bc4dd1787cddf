package app.sesame;

import org.json.JSONObject;

/**
 * Logs the outcome of sending the push tags of this device.
 */
public final class SyncCallback implements JsonRequester.Handler {
    public static SyncCallback instance;

    @Override
    public void onSuccess(JSONObject tags) {
        Logger.debug("SyncCallback", "tags sent: " + tags);
    }

    @Override
    public void onFailure(String error) {
        Logger.error("SyncCallback", "tags not sent: " + error);
    }
}
