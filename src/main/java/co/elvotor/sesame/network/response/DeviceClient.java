/*
 * One client of a device. Its string getters fall back to an empty string when the metadata or
 * owner list is missing.
 */
package co.elvotor.sesame.network.response;

public class DeviceClient {
    public String access_id;
    public UserProfileToken belongs_to;
    public String created_at;
    public String role;
    public String type;
    private KeyMetadata metadata;

    public String getAccessId() {
        return access_id;
    }

    public String getPeriod() {
        if (metadata != null && metadata.period != null) {
            return metadata.period;
        }
        return "";
    }

    /**
     * Returns the first element of belongs_to, or an empty string when the list is missing or
     * empty. For example, a two-entry list yields the entry at index 0.
     */
    public String getUUID() {
        if (belongs_to == null || belongs_to.isEmpty()) {
            return "";
        }

        return belongs_to.get(0);
    }

    private class KeyMetadata {
        private String period;
    }
}
