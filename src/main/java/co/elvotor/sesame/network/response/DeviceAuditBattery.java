/*
 * One battery entry of a device history reply, with value, source, timestamp and changed flag.
 */
package co.elvotor.sesame.network.response;

public class DeviceAuditBattery {
    public int value;
    public String source;
    public String timestamp;
    public boolean changed;
}
