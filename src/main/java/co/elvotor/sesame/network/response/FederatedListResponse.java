/*
 * Typed list, so a top-level JSON array decodes straight into Federated entries. The constructor
 * only creates an empty list.
 */
package co.elvotor.sesame.network.response;

import java.util.ArrayList;

public class FederatedListResponse extends ArrayList<Federated> {
    public FederatedListResponse() {
    }
}
