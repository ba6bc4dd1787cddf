/*
 * Looks up stored profiles by email or by UUID and builds the name shown for a user. Both lookups
 * cast the single result of an exact-match select on one column. getDisplayName falls back through
 * first and last name to getEmail, which turns a null email into "", so the display name is never
 * null.
 */
package co.elvotor.sesame.model;

import app.sesame.BaseEntity;
import app.sesame.EntityQuery;
import app.sesame.ProfileDataTable;
import app.sesame.QueryExecutor;
import app.sesame.SelectQuery;

/**
 * A stored user profile, keyed by email; UUID is the user's server id.
 */
public class ProfileData extends BaseEntity {
    private String UUID;
    private String email;
    private String firstName;
    private String lastName;
    private String avatarUrl;

    /**
     * The email is matched exactly as given; no trimming or case folding happens here.
     */
    public static ProfileData getProfileData(String email) {
        return (ProfileData) new QueryExecutor<>(new EntityQuery<>(new SelectQuery(), ProfileData.class),
                ProfileDataTable.emailColumn.eq(email)).querySingle();
    }

    /**
     * Same select as getProfileData, but on the UUID column.
     */
    public static ProfileData getProfileDataById(String id) {
        return (ProfileData) new QueryExecutor<>(new EntityQuery<>(new SelectQuery(), ProfileData.class),
                ProfileDataTable.uuidColumn.eq(id)).querySingle();
    }

    /**
     * First and last name, either one alone, or else the email.
     */
    public String getDisplayName() {
        // Null and "" both count as missing, so firstName "" with lastName "X" shows just "X".
        boolean hasFirst = firstName != null && !firstName.isEmpty();
        boolean hasLast = lastName != null && !lastName.isEmpty();
        if (hasFirst && hasLast) {
            return firstName + " " + lastName;
        }
        if (hasFirst) {
            return firstName;
        }
        if (hasLast) {
            return lastName;
        }
        // Calls getEmail rather than reading the field, so a profile with no names and no email
        // shows "" instead of null.
        return getEmail();
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
