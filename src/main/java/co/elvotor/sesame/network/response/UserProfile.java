/*
 * One user's profile: id, email, names, nickname and avatar URL, each null when absent.
 */
package co.elvotor.sesame.network.response;

public class UserProfile {
    public String avatar_url;
    public String email;
    public String first_name;
    public String id;
    public String last_name;
    public String nickname;
}
