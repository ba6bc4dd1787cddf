/*
 * One keychain event from a device history reply. The constants are the event strings it can be
 * matched against, as issue and revoke pairs for key, virtual, api and gw entries.
 */
package co.elvotor.sesame.network.response;

public class DeviceAuditKeychain {
    /**
     * Compare event with equals, since it is a string decoded from JSON rather than one of these
     * references.
     */
    public final static String EVENT_KEY_ADD = "key-issue";
    public final static String EVENT_KEY_REVOKE = "key-revoke";
    public final static String EVENT_VIRTUAL_ADD = "virtual-issue";
    public final static String EVENT_VIRTUAL_REVOKE = "virtual-revoke";
    public final static String EVENT_API_ADD = "api-issue";
    public final static String EVENT_API_REVOKE = "api-revoke";
    public final static String EVENT_GW_ADD = "gw-issue";
    public final static String EVENT_GW_REVOKE = "gw-revoke";

    public String event;
    public String role;
    public double ingestion_at;
    public String source;
    public UserProfileToken operator_id;
    public String target;
    public String timestamp;
}
