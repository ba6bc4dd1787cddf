/*
 * Decodes the device detail reply: API flag and version, firmware, model, serial, attached
 * gateway, organizations and owner. The nested sections are private, so only selected fields are
 * exposed. Getters that read firmware_version or go through a nested object return an empty string
 * when anything on that path is null. getId, getModel and getSerial return the raw value, which
 * may be null.
 */
package co.elvotor.sesame.network.response;

import java.util.List;

public class DeviceResponse {
    private class Owner {
        private String avatar_url;
        private String email;
        private String first_name;
        private String id;
        private String last_name;
        private String locale;
        private String nickname;
    }

    private class Gateway {
        private String common_name;
        private String serial;
    }

    private class Organization {
        private String id;
        private String role;
        private String title;
    }

    /**
     * api_enabled and api_version stay false and 0 when the reply omits them, so an absent field
     * cannot be told apart from an explicit false or 0.
     */
    private boolean api_enabled;
    private int api_version;
    private String firmware_version;
    private Gateway gateway;
    private String id;
    private String model;
    private List<Organization> organizations;
    private Owner owner;
    private String serial;

    public boolean isApiEnabled() {
        return api_enabled;
    }

    public int getApiVersion() {
        return api_version;
    }

    public String getFirmwareVersion() {
        if (firmware_version != null) {
            return firmware_version;
        }
        return "";
    }

    public String getGatewaySerial() {
        if (gateway != null && gateway.serial != null) {
            return gateway.serial;
        }
        return "";
    }

    public String getGatewayCommonName() {
        if (gateway != null && gateway.common_name != null) {
            return gateway.common_name;
        }
        return "";
    }

    public String getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getOwnerEmail() {
        if (owner != null && owner.email != null) {
            return owner.email;
        }
        return "";
    }

    public String getSerial() {
        return serial;
    }
}
