/*
 * A string list that is valid only with exactly two entries, so three entries give false.
 */
package co.elvotor.sesame.network.response;

import java.util.ArrayList;

public class UserProfileToken extends ArrayList<String> {
    public boolean isValid() {
        return size() == 2;
    }
}
