/*
 * One key in the user's keychain: the device it opens, access level, key type, nickname and
 * display flags, plus metadata with period, raw token and token type. The constants are the string
 * values for token type, key type and access level that callers compare against. Getters that read
 * metadata return an empty string when the metadata or the field is absent, while the plain
 * getters can return null.
 */
package co.elvotor.sesame.network.response;

public class KeychainResponse {
    public final static String TOKEN_TYPE_OLD_STYLE = "OLD_STYLE";
    public final static String KEY_TYPE_TOKEN = "TOKEN";
    public final static String KEY_TYPE_PINCODE = "PINCODE";
    public final static String KEY_TYPE_NFC = "NFC";
    public final static String ACCESS_LEVEL_OWNER = "OWNER";
    public final static String ACCESS_LEVEL_MANAGER = "MANAGER";
    public final static String ACCESS_LEVEL_GUEST = "GUEST";

    private String access_id;
    private String access_level;
    private String device_id;
    private String device_model;
    /**
     * hide and notification default to false when the reply omits them.
     */
    private boolean hide;

    private KeyMetadata key_metadata;
    private String key_type;


    private String nickname;
    private boolean notification;

    private String serial;

    /**
     * Private inner class, readable only through the three metadata getters.
     */
    private class KeyMetadata {
        private String period;
        private String raw_token;
        private String token_type;
    }

    public String getAccessId() {
        return access_id;
    }

    public String getAccessLevel() {
        return access_level;
    }

    public String getDeviceId() {
        return device_id;
    }

    public String getDeviceModel() {
        return device_model;
    }

    public boolean isHide() {
        return hide;
    }

    public String getPeriod() {
        if (key_metadata != null && key_metadata.period != null) {
            return key_metadata.period;
        }
        return "";
    }

    /**
     * Returns raw_token as received, or an empty string when key_metadata or raw_token is missing.
     * A token sent as an empty string therefore looks the same as no token.
     */
    public String getToken() {
        if (key_metadata != null && key_metadata.raw_token != null) {
            return key_metadata.raw_token;
        }
        return "";
    }

    public String getTokenType() {
        if (key_metadata != null && key_metadata.token_type != null) {
            return key_metadata.token_type;
        }
        return "";
    }

    /**
     * Returns key_type unchecked, so it may be null or a string other than the KEY_TYPE constants.
     */
    public String getKeyType() {
        return key_type;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isNotification() {
        return notification;
    }

    public String getSerial() {
        return serial;
    }
}
