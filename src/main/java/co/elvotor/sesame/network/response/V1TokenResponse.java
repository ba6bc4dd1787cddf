/*
 * Tokens returned for a user. isLegal holds only when email, restful_token and xmpp_token are all
 * non-null and non-empty, and onesignal_user_id is not checked.
 */
package co.elvotor.sesame.network.response;

public class V1TokenResponse {
    public String email;
    public String restful_token;
    public String xmpp_token;
    public String onesignal_user_id;

    public boolean isLegal() {
        return email != null && restful_token != null && xmpp_token != null && !email.isEmpty() && !restful_token.isEmpty() && !xmpp_token.isEmpty();
    }
}
