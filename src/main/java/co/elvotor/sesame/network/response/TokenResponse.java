/*
 * Adds email and token to the fields inherited from AuthorizationResponse.
 */
package co.elvotor.sesame.network.response;

public class TokenResponse extends AuthorizationResponse {
    public String email;
    public String token;
}
