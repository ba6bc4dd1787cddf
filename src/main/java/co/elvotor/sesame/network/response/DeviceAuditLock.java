/*
 * One lock event from a device history reply: whether it locked and succeeded, who triggered it,
 * from where, and when. The constants are event strings to match event against.
 */
package co.elvotor.sesame.network.response;

public class DeviceAuditLock {
    public final static String EVENT_LOCK = "lock";
    public final static String EVENT_AUTO_LOCK = "auto-lock";
    public final static String EVENT_MANUAL_LOCK = "manual-lock";
    public final static String EVENT_LOCK_API = "lock-api";

    public boolean locked;
    public String event;
    public String entry_point;
    public boolean successed;
    public UserProfileToken operator_id;
    public String source;
    public String access_id;
    public String timestamp;
    public double ingestion_at;
}
