/*
 * Decodes a list of is_registered flags, and the getter turns a missing list into an empty,
 * unmodifiable one.
 */
package co.elvotor.sesame.network.response;

import java.util.Collections;
import java.util.List;

public class CheckUsersResponse {
    private List<Boolean> is_registered;

    public List<Boolean> getIsRegistered() {
        if (is_registered == null) {
            return Collections.emptyList();
        }

        return is_registered;
    }
}
