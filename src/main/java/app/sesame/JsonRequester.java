package app.sesame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push service's tag call: it keeps the tags last sent for this device and
 * answers the handler with them.
 */
public final class JsonRequester {

    public interface Handler {
        void onSuccess(JSONObject tags);

        void onFailure(String error);
    }

    private static final JSONObject tags = new JSONObject();

    public static void send(JSONObject values, Handler handler) {
        JSONObject current;
        synchronized (tags) {
            try {
                for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    tags.put(key, values.get(key));
                }
                current = new JSONObject(tags.toString());
            } catch (JSONException e) {
                handler.onFailure(e.toString());
                return;
            }
        }
        handler.onSuccess(current);
    }
}
