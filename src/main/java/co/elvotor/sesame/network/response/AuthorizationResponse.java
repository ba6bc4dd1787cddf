/*
 * Carries an authorization value or an api_error string from a reply, and TokenResponse extends
 * it.
 */
package co.elvotor.sesame.network.response;

public class AuthorizationResponse {
    public String api_error;
    public String authorization;
}
