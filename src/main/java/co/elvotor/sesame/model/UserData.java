/*
 * Models one user's access entry for a lock and holds the static queries that read, revoke and
 * delete such entries. Each query helper builds an EntityQuery or SetClause and wraps it in a
 * QueryExecutor with a first condition. It then appends further conditions to the executor's
 * single conditionGroup, joined by AND, before running querySingle, queryList or execute.
 * Permission is stored as an int from the PERMISSION_ constants, and revoking sets it to
 * PERMISSION_NONE rather than deleting the row, so several readers filter that value out. Two
 * nested migrations add the email column and copy id into userId.
 */
package co.elvotor.sesame.model;

import java.util.List;

import app.sesame.BaseEntity;
import app.sesame.ColumnType;
import app.sesame.QueryExecutor;
import app.sesame.DeleteQuery;
import app.sesame.EntityQuery;
import app.sesame.OrderClause;
import app.sesame.Property;
import app.sesame.QueryCondition;
import app.sesame.SelectQuery;
import app.sesame.SetClause;
import app.sesame.TableMigration;
import app.sesame.UpdateMigration;
import app.sesame.UpdateQuery;
import app.sesame.UserDataColumns;
import app.sesame.ValueCondition;
import app.sesame.WhereClause;

public class UserData extends BaseEntity {

    /**
     * Permission levels kept in the permission column; PERMISSION_NONE marks a revoked entry that
     * stays in the table and is skipped by getUserData, getUserDataById, getUserDataByUserIdMd5
     * and getAllGuestUserDataList.
     */
    public  static  final  int PERMISSION_NONE              = -1;
    public  static  final  int PERMISSION_OWNER             = 0;
    public  static  final  int PERMISSION_MANAGER           = 1;
    public  static  final  int PERMISSION_GUEST             = 2;

    /**
     *  auto unlock device
     */
    public static  final  String TYPE_SESAME_AUTO_USER      = "sesame-auto";
    /**
     * manual unlock device
     */
    public  static  final  String TYPE_SESAME_MANUAL_USER   = "sesame-manual";

    /**
     *  knock door device
     */
    public  static  final  String TYPE_SESAME_KNOCK_DOOR    = "sesame-knock";



    private String UUID;

    private String email;

    private String accessId;

    private String deviceId;

    private String firstName;

    private String lastName;

    /**
     * Expected to hold one of the PERMISSION_ values; toString labels any other number as unknown.
     */
    private int permission;

    public long priority;

    public String period;

    public boolean registered;

    public String getEmail() {
        // Never returns null: a missing email comes back as the empty string, while the field
        // itself may stay null.
        return email!= null ? email: "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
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

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public long getPriority() {
        return priority;
    }
    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed into
     * the primitive field.
     */
    public void setRegistered(Boolean b) {
        registered=b;
    }
    public boolean isRegistered() {
        return registered;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getUUID() {
        // Returns the empty string for a null UUID; getDisplayName reads the field directly and
        // can return null instead.
        return UUID!= null ? UUID: "";
    }


    /**
     * Finds the entry for an access id on one lock without any permission filter, so a revoked
     * PERMISSION_NONE row is still returned; the access id is compared against the userIdMd5
     * column.
     */
    public static UserData getUserDataIgnorePermission(String sesameUUID, String accessId){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.userIdMd5Column.equalTo(accessId)};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        // The lock UUID is upper-cased before comparison; a null sesameUUID throws
        // NullPointerException here, before any query runs.
        ValueCondition<String> uuidCondition = UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase());
        WhereClause group = where.conditionGroup;
        // Appends the UUID condition to the executor's condition group, switches the group's
        // separator to AND and sets its changed flag; the same pattern adds every extra condition
        // in the methods below.
        if (uuidCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(uuidCondition);
            group.changed = true;
        }
        return (UserData) where.querySingle();
    }

    /**
     * Looks up an active entry by email and lock: userId equals userEmail AND uuid equals the
     * upper-cased UUID AND permission is not PERMISSION_NONE.
     */
    public static UserData getUserData(String sesameUUID, String userEmail){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.userIdColumn.equalTo(userEmail)};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        ValueCondition<String> uuidCondition = UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase());
        WhereClause group = where.conditionGroup;
        if (uuidCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(uuidCondition);
            group.changed = true;
        }
        // Excludes revoked entries, so a user whose access was reset by resetUserDataPermission is
        // not found here.
        ValueCondition<Integer> permissionCondition = UserDataColumns.permissionColumn.notEqualTo(Integer.valueOf(PERMISSION_NONE));
        // permissionGroup is the same WhereClause object as group, so all three conditions end up
        // in one AND-joined group.
        WhereClause permissionGroup = where.conditionGroup;
        if (permissionCondition != null) {
            permissionGroup.setSeparator("AND");
            permissionGroup.conditions.add(permissionCondition);
            permissionGroup.changed = true;
        }
        return (UserData) where.querySingle();
    }

    /**
     * Same filter as getUserData, but matched on the id column instead of the email.
     */
    public static UserData getUserDataById(String sesameUUID, String id){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.idColumn.equalTo(id)};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        ValueCondition<String> uuidCondition = UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase());
        WhereClause group = where.conditionGroup;
        if (uuidCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(uuidCondition);
            group.changed = true;
        }
        ValueCondition<Integer> permissionCondition = UserDataColumns.permissionColumn.notEqualTo(Integer.valueOf(PERMISSION_NONE));
        WhereClause permissionGroup = where.conditionGroup;
        if (permissionCondition != null) {
            permissionGroup.setSeparator("AND");
            permissionGroup.conditions.add(permissionCondition);
            permissionGroup.changed = true;
        }
        return (UserData) where.querySingle();
    }

    /**
     * Has no UUID condition, so active entries on any lock can match the hash, and querySingle
     * yields just one entry.
     */
    public static UserData getUserDataByUserIdMd5(String idMd5){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.userIdMd5Column.equalTo(idMd5)};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        ValueCondition<Integer> permissionCondition = UserDataColumns.permissionColumn.notEqualTo(Integer.valueOf(PERMISSION_NONE));
        WhereClause group = where.conditionGroup;
        if (permissionCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(permissionCondition);
            group.changed = true;
        }
        return (UserData) where.querySingle();
    }

    /**
     * Lists the guests of one lock; managers, owners and revoked entries do not match because
     * permission must equal PERMISSION_GUEST.
     */
    public static List<UserData> getGuestUserDataList(String sesameUUID){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase())};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        ValueCondition<Integer> permissionCondition = UserDataColumns.permissionColumn.equalTo(Integer.valueOf(PERMISSION_GUEST));
        WhereClause group = where.conditionGroup;
        if (permissionCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(permissionCondition);
            group.changed = true;
        }
        // The result is ordered by the priority column, referenced by the name taken from its
        // Property.
        Property priority = UserDataColumns.priorityColumn;
        where.orderByList.add(new OrderClause(priority.getName(), true));
        return where.queryList();
    }
    /**
     * Same as getGuestUserDataList, but selects permission equal to PERMISSION_MANAGER.
     */
    public static List<UserData> getManagerUserDataList(String sesameUUID){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase())};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        ValueCondition<Integer> permissionCondition = UserDataColumns.permissionColumn.equalTo(Integer.valueOf(PERMISSION_MANAGER));
        WhereClause group = where.conditionGroup;
        if (permissionCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(permissionCondition);
            group.changed = true;
        }
        Property priority = UserDataColumns.priorityColumn;
        where.orderByList.add(new OrderClause(priority.getName(), true));
        return where.queryList();
    }
    /**
     * Guests and managers of one lock, selected by excluding revoked and owner rows, so every
     * condition in the shared group is joined with AND.
     */
    public static List<UserData> getAllGuestUserDataList(String sesameUUID){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase())};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        // Two not-equal tests are combined instead of one equality, so any permission other than
        // -1 and 0 passes; with the defined constants that leaves 1 (manager) and 2 (guest).
        ValueCondition<Integer> noneCondition = UserDataColumns.permissionColumn.notEqualTo(Integer.valueOf(PERMISSION_NONE));
        WhereClause group = where.conditionGroup;
        if (noneCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(noneCondition);
            group.changed = true;
        }
        ValueCondition<Integer> ownerCondition = UserDataColumns.permissionColumn.notEqualTo(Integer.valueOf(PERMISSION_OWNER));
        // uuidGroup is again where.conditionGroup, so the owner exclusion joins the same AND group
        // as the UUID and PERMISSION_NONE conditions.
        WhereClause uuidGroup = where.conditionGroup;
        if (ownerCondition != null) {
            uuidGroup.setSeparator("AND");
            uuidGroup.conditions.add(ownerCondition);
            uuidGroup.changed = true;
        }
        Property priority = UserDataColumns.priorityColumn;
        where.orderByList.add(new OrderClause(priority.getName(), true));
        return where.queryList();
    }


    /**
     * Lists the guests of one lock that have a period set; here the permission test is the first
     * condition and the UUID is appended after it.
     */
    public static List<UserData> getPeriodGuestUserDataList(String sesameUUID){
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.permissionColumn.equalTo(Integer.valueOf(PERMISSION_GUEST))};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        ValueCondition<String> uuidCondition = UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase());
        WhereClause group = where.conditionGroup;
        if (uuidCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(uuidCondition);
            group.changed = true;
        }
        // Compares against the four-character text "null", so rows whose period was stored as that
        // word are excluded, together with empty periods in the next condition.
        ValueCondition<String> nullTextCondition = UserDataColumns.periodColumn.notEqualTo("null");
        WhereClause nullTextGroup = where.conditionGroup;
        if (nullTextCondition != null) {
            nullTextGroup.setSeparator("AND");
            nullTextGroup.conditions.add(nullTextCondition);
            nullTextGroup.changed = true;
        }
        ValueCondition<String> emptyCondition = UserDataColumns.periodColumn.notEqualTo("");
        WhereClause emptyGroup = where.conditionGroup;
        if (emptyCondition != null) {
            emptyGroup.setSeparator("AND");
            emptyGroup.conditions.add(emptyCondition);
            emptyGroup.changed = true;
        }
        Property priority = UserDataColumns.priorityColumn;
        where.orderByList.add(new OrderClause(priority.getName(), true));
        return where.queryList();
    }
    /**
     * Revokes every entry on the lock, owner included, by setting permission to PERMISSION_NONE;
     * the rows are kept, and removeUserData is the call that deletes.
     */
    public static void resetUserDataListPermission(String sesameUUID){
        UpdateQuery update = new UpdateQuery<>(UserData.class);
        // The equalTo condition serves as the SET assignment permission = PERMISSION_NONE and goes
        // into the SetClause's own group, separate from the executor's WHERE group built below.
        QueryCondition[] assignments = {UserDataColumns.permissionColumn.equalTo(Integer.valueOf(PERMISSION_NONE))};
        SetClause set = new SetClause<>(update, update.table);
        WhereClause setGroup = set.conditionGroup;
        for (QueryCondition assignment : assignments) {
            setGroup.and(assignment);
        }
        QueryCondition[] conditions = {UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase())};
        // Runs the update with permission set to -1 for every row whose uuid equals the
        // upper-cased lock UUID.
        new QueryExecutor<>(set, conditions).execute();
    }

    /**
     * Revokes one user on one lock: the same assignment as resetUserDataListPermission, with a
     * userId match appended to the UUID condition.
     */
    public static void resetUserDataPermission(String sesameUUID, String userId){
        UpdateQuery update = new UpdateQuery<>(UserData.class);
        QueryCondition[] assignments = {UserDataColumns.permissionColumn.equalTo(Integer.valueOf(PERMISSION_NONE))};
        SetClause set = new SetClause<>(update, update.table);
        WhereClause setGroup = set.conditionGroup;
        for (QueryCondition assignment : assignments) {
            setGroup.and(assignment);
        }
        QueryCondition[] conditions = {UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase())};
        QueryExecutor where = new QueryExecutor<>(set, conditions);
        // The user id is compared with the userId column, the same column getUserData matches
        // against an email.
        ValueCondition<String> userCondition = UserDataColumns.userIdColumn.equalTo(userId);
        WhereClause group = where.conditionGroup;
        if (userCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(userCondition);
            group.changed = true;
        }
        where.execute();
    }

    /**
     * Deletes the rows matching both email and lock UUID whatever their permission, unlike the
     * reset methods, which only mark rows PERMISSION_NONE.
     */
    public static void removeUserData(String sesameUUID, String userEmail){
        EntityQuery from = new EntityQuery<>(new DeleteQuery(), UserData.class);
        QueryCondition[] conditions = {UserDataColumns.userIdColumn.equalTo(userEmail)};
        QueryExecutor where = new QueryExecutor<>(from, conditions);
        ValueCondition<String> uuidCondition = UserDataColumns.uuidColumn.equalTo(sesameUUID.toUpperCase());
        WhereClause group = where.conditionGroup;
        if (uuidCondition != null) {
            group.setSeparator("AND");
            group.conditions.add(uuidCondition);
            group.changed = true;
        }
        where.execute();
    }

    // Unregistered users are shown by email, registered ones by name, then email, then UUID.
    public String getDisplayName() {

        // An unregistered entry with a null or empty email returns the UUID field directly, which
        // may be null, unlike getUUID().
        if (!isRegistered()){
            if(null == email || email.isEmpty()){
                return UUID;
            }else {
                return email;
            }
        }else{
            //First name, with last name if present
            if (null!= firstName && !firstName.isEmpty()) {
                // Example: firstName "Ann" and lastName "Lee" give "Ann Lee"; with lastName empty
                // the result is "Ann". Empty strings count as missing, the same as null.
                if (null!= lastName && !lastName.isEmpty()){
                    return firstName + " " + lastName;
                }else{
                    return firstName;
                }
            }
            //Lastname only
            if (null!= lastName && !lastName.isEmpty()) {
                return lastName;
            }
            // Reached only when both names are null or empty.
            if(null!= email && !email.isEmpty()){
                return email;
            }
            //UUID
            return UUID;
        }



    }


    /**
     * Joins the days with "/" and no spaces, e.g. ["Mon", "Wed"] gives "Mon/Wed" and a single day
     * is returned unchanged; a null list throws NullPointerException and a null element is
     * appended as the text "null".
     */
    public static String getPeriodString(List<String> periodList) {
        // The early return gives the same empty string the loop would produce.
        if (periodList.isEmpty()) {
            return "";
        }
        StringBuilder periodString = new StringBuilder();
        for (String day : periodList) {
            // The separator goes before every element except the first, so there is no leading or
            // trailing slash.
            if (periodString.length() > 0) {
                periodString.append("/");
            }
            periodString.append(day);
        }
        return periodString.toString();
    }

    @Override
    public String toString() {
        // The permission is shown as a label, and any value other than -1, 0, 1 or 2 prints as
        // PERMISSION UNKNOWN; the registered flag is not included.
        return "UserData {  " +
                "UUID = '" + UUID + '\'' +
                ", email = '" + email + '\'' +
                ", accessId = '" + accessId + '\'' +
                ", deviceId = '" + deviceId + '\'' +
                ", firstName = '" + firstName + '\'' +
                ", lastName = '" + lastName + '\'' +
                ", permission = '" + ((permission == UserData.PERMISSION_NONE)?"PERMISSION NONE": (permission== UserData.PERMISSION_OWNER)?"PERMISSION OWNER":(permission== UserData.PERMISSION_MANAGER)?"PERMISSION MANAGER":(permission== UserData.PERMISSION_GUEST)? "PERMISSION GUEST":"PERMISSION UNKNOWN") + '\'' +
                ", period = '" + period + '\'' +
                ", priority = '" + priority + '\'' +
                " }";
    }





    /**
     * Migration that copies the id column into the userId column for rows whose id passes
     * isNotNull.
     */
    public static final class DefaultOrder extends UpdateMigration<UserData> {
        public DefaultOrder(Class<UserData> clzz) {
            super(clzz);
        }

        @Override
        public final void onPreMigrate() {
            // matchingColumn builds the assignment userId = id, copying one column into the other
            // within each row.
            QueryCondition[] assignments = {UserDataColumns.userIdColumn.matchingColumn(UserDataColumns.idColumn)};
            // setGroup and whereGroup are inherited and created only on first use; if they already
            // exist, the conditions are added to the existing groups.
            if (setGroup == null) {
                setGroup = WhereClause.create();
            }
            WhereClause assignmentGroup = setGroup;
            for (QueryCondition assignment : assignments) {
                assignmentGroup.and(assignment);
            }
            // Rows with a null id are left untouched by the copy.
            QueryCondition[] conditions = {UserDataColumns.idColumn.isNotNull()};
            if (whereGroup == null) {
                whereGroup = WhereClause.create();
            }
            WhereClause conditionGroup = whereGroup;
            for (QueryCondition condition : conditions) {
                conditionGroup.and(condition);
            }
        }
    }

    // Adds the email column to the table.
    public static final class EmailColumnMigration extends TableMigration<UserData> {
        public EmailColumnMigration(Class<UserData> clzz) {
            super(clzz);
        }

        @Override
        public final void onPreMigrate() {
            addColumn(ColumnType.TEXT, "email");
        }
    }


}
