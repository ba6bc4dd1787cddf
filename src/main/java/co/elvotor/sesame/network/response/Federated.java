/*
 * One federated identity on the account: provider, identity, id token and optional profile
 * attributes. The provider constants hold the provider names. Each name getter reads attributes
 * and returns an empty string when the section or the field is missing.
 */
package co.elvotor.sesame.network.response;

public class Federated {
    public static final String PROVIDER_FB = "Facebook";
    public static final String PROVIDER_GG = "Google";
    public static final String PROVIDER_AWS = "Cognito";
    public String id_token;
    public String provider;
    public String identity;
    public Attributes attributes;

    /**
     * Leaves id_token, identity and attributes null, and Gson drops null fields when serializing
     * by default, so a body built from this carries only the provider.
     */
    public Federated(String provider) {
        this.provider = provider;
    }

    /**
     * Sets provider and id token together, leaving identity and attributes null.
     */
    public Federated(String provider, String idToken) {
        this.provider = provider;
        this.id_token = idToken;
    }

    public String getAvatarUrl() {
        if (attributes != null && attributes.avatar_url != null) {
            return attributes.avatar_url;
        }
        return "";
    }

    public String getFirstName() {
        if (attributes != null && attributes.first_name != null) {
            return attributes.first_name;
        }
        return "";
    }

    public String getLastName() {
        if (attributes != null && attributes.last_name != null) {
            return attributes.last_name;
        }
        return "";
    }

    public String getNickname() {
        if (attributes != null && attributes.nickname != null) {
            return attributes.nickname;
        }
        return "";
    }

    /**
     * Filled by Gson when decoding the attributes object, and read through the four getters above.
     */
    public class Attributes {
        public String avatar_url;
        public String first_name;
        public String last_name;
        public String nickname;
    }
}
