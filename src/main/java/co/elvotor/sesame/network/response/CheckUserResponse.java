/*
 * Decodes a single is_registered flag, which stays false when the field is missing.
 */
package co.elvotor.sesame.network.response;

public class CheckUserResponse {
    public boolean is_registered;
}
