/*
 * Typed list, so a JSON array decodes directly into UserProfile entries.
 */
package co.elvotor.sesame.network.response;

import java.util.ArrayList;

public class UserProfiles extends ArrayList<UserProfile> {
}
