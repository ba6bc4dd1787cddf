package app.sesame;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns an XMPP command's parameters into the message body, the JSON object that the receiver
 * reads back (XmppSender.processMessage).
 */
public final class PayloadSigner {
    public static String sign(Map<String, Object> params) {
        return new JSONObject(params).toString();
    }
}
