/*
 * Typed list, so a top-level JSON array decodes directly into KeychainResponse entries.
 */
package co.elvotor.sesame.network.response;

import java.util.ArrayList;

public class KeychainListResponse extends ArrayList<KeychainResponse> {
}
