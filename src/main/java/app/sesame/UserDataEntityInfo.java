/*
 * Maps UserData objects onto the SesameUserData table, whose composite primary key is userId plus
 * deviceId. It supplies the SQL text for create, insert, update and delete, with binders that fill
 * each statement's placeholders in the same column order. It also copies objects into
 * ContentValues, reads them back from a cursor, and builds key conditions for lookups and
 * existence checks. The userIdMd5 column is filled from and read into the object's access id.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.UserData;

public final class UserDataEntityInfo extends EntityInfo {
    /**
     * Typed column descriptors used to build query conditions on this table.
     */
    public static final ColumnProperty<String> userIdProperty = new ColumnProperty(UserData.class, "userId");
    public static final ColumnProperty<String> deviceIdProperty = new ColumnProperty(UserData.class, "deviceId");
    public static final ColumnProperty<String> userIdMd5Property = new ColumnProperty(UserData.class, "userIdMd5");
    public static final ColumnProperty<Integer> permissionProperty = new ColumnProperty(UserData.class, "permission");
    private static ColumnProperty<String> firstNameProperty = new ColumnProperty(UserData.class, "firstName");
    private static ColumnProperty<String> lastNameProperty = new ColumnProperty(UserData.class, "lastName");
    public static final ColumnProperty<String> periodProperty = new ColumnProperty(UserData.class, "period");
    public static final ColumnProperty<Long> priorityProperty = new ColumnProperty(UserData.class, "priority");
    private static ColumnProperty<Boolean> registeredProperty = new ColumnProperty(UserData.class, "registered");
    public static final ColumnProperty<String> emailProperty = new ColumnProperty(UserData.class, "email");

    private static WhereClause buildPrimaryKeyWhere(UserData obj) {
        // Key parts are added only when eq returns a condition, each joined with AND and marking
        // the clause changed.
        WhereClause clause = WhereClause.create();
        ValueCondition<String> v1 = userIdProperty.eq(obj.getUUID());
        if (v1 != null) {
            clause.setSeparator("AND");
            clause.conditions.add(v1);
            clause.changed = true;
        }
        ValueCondition<String> v2 = deviceIdProperty.eq(obj.getDeviceId());
        if (v2 != null) {
            clause.setSeparator("AND");
            clause.conditions.add(v2);
            clause.changed = true;
        }
        return clause;
    }

    @Override
    public final Object createEntity() {
        return new UserData();
    }

    @Override
    public final void bindToInsertStatement(SqlStatement statement, Object data) {
        // Positions 1 to 10 follow the column list in getInsertSql; the boolean is stored as 1 or
        // 0.
        UserData obj = (UserData) data;
        statement.bindString(1, obj.getUUID());
        statement.bindString(2, obj.getDeviceId());
        statement.bindString(3, obj.getAccessId());
        statement.bindLong(4, obj.getPermission());
        statement.bindString(5, obj.getFirstName());
        statement.bindString(6, obj.getLastName());
        statement.bindString(7, obj.period);
        statement.bindLong(8, obj.priority);
        statement.bindLong(9, obj.registered ? 1 : 0);
        statement.bindString(10, obj.getEmail());
    }

    @Override
    public final void bindToUpdateStatement(SqlStatement statement, Object data) {
        UserData obj = (UserData) data;
        // Indexes 1 to 10 follow the SET column order of getUpdateSql; 11 and 12 are the WHERE key.
        statement.bindString(1, obj.getUUID());
        statement.bindString(2, obj.getDeviceId());
        statement.bindString(3, obj.getAccessId());
        statement.bindLong(4, obj.getPermission());
        statement.bindString(5, obj.getFirstName());
        statement.bindString(6, obj.getLastName());
        statement.bindString(7, obj.period);
        statement.bindLong(8, obj.priority);
        statement.bindLong(9, obj.registered ? 1 : 0);
        statement.bindString(10, obj.getEmail());
        // These come from the same getters as positions 1 and 2, so the row is located by its
        // current key and the key columns are rewritten unchanged.
        statement.bindString(11, obj.getUUID());
        statement.bindString(12, obj.getDeviceId());
    }

    @Override
    public final void bindToDeleteStatement(SqlStatement statement, Object data) {
        UserData obj = (UserData) data;
        // Binds the two key placeholders of getDeleteSql in order.
        statement.bindString(1, obj.getUUID());
        statement.bindString(2, obj.getDeviceId());
    }

    @Override
    public final void bindContentValues(ContentValues values, Object data) {
        UserData obj = (UserData) data;
        // Keys carry the same backtick quoting as the column names in the SQL text.
        values.put("`userId`", obj.getUUID());
        values.put("`deviceId`", obj.getDeviceId());
        values.put("`userIdMd5`", obj.getAccessId());
        values.put("`permission`", Integer.valueOf(obj.getPermission()));
        values.put("`firstName`", obj.getFirstName());
        values.put("`lastName`", obj.getLastName());
        values.put("`period`", obj.period);
        values.put("`priority`", Long.valueOf(obj.priority));
        values.put("`registered`", Integer.valueOf(obj.registered ? 1 : 0));
        values.put("`email`", obj.getEmail());
    }

    @Override
    public final void readFromCursor(CursorHolder cursor, Object data) {
        UserData obj = (UserData) data;
        // Each column is looked up by name; a missing column or SQL NULL gives null for text, 0
        // for numbers and false for registered.
        String columnName = "userId";
        int columnIndex = cursor.cursor.getColumnIndex(columnName);
        String stringValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? null : cursor.cursor.getString(columnIndex);
        obj.setUUID(stringValue);
        columnName = "deviceId";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        stringValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? null : cursor.cursor.getString(columnIndex);
        obj.setDeviceId(stringValue);
        columnName = "userIdMd5";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        stringValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? null : cursor.cursor.getString(columnIndex);
        // The userIdMd5 column feeds the access id, mirroring the insert binding.
        obj.setAccessId(stringValue);
        columnName = "permission";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        // permission falls back to 0 when absent or NULL, so a stored NULL and a stored 0 read the
        // same.
        int intValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? 0 : cursor.cursor.getInt(columnIndex);
        obj.setPermission(intValue);
        columnName = "firstName";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        stringValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? null : cursor.cursor.getString(columnIndex);
        obj.setFirstName(stringValue);
        columnName = "lastName";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        stringValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? null : cursor.cursor.getString(columnIndex);
        obj.setLastName(stringValue);
        columnName = "period";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        stringValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? null : cursor.cursor.getString(columnIndex);
        obj.period = stringValue;
        columnName = "priority";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        // priority is read as a long to match the INTEGER column bound with bindLong.
        long longValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? 0 : cursor.cursor.getLong(columnIndex);
        obj.priority = longValue;
        // registered is true only for a stored value of exactly 1, so 2 reads as false; here the
        // index and null checks go through the holder rather than its wrapped cursor.
        obj.registered = (columnIndex = cursor.getColumnIndex("registered")) != -1 && !cursor.isNull(columnIndex) && cursor.cursor.getInt(columnIndex) == 1;
        columnName = "email";
        columnIndex = cursor.cursor.getColumnIndex(columnName);
        stringValue = (columnIndex == -1 || cursor.cursor.isNull(columnIndex)) ? null : cursor.cursor.getString(columnIndex);
        obj.setEmail(stringValue);
    }

    @Override
    public final WhereClause primaryKeyQuery(Object data) {
        // Delegates to the same composite key clause used by exists.
        return buildPrimaryKeyWhere((UserData) data);
    }

    @Override
    public final boolean exists(Object data, QueryState executor) {
        // Counts rows matching the object's userId and deviceId; any count above zero means the
        // row exists.
        UserData userData = (UserData) data;
        EntityQuery<UserData> query = new EntityQuery(new SelectQuery(new Property[0]), UserData.class);
        QueryCondition[] conditions = {buildPrimaryKeyWhere(userData)};
        return new QueryExecutor<>(query, conditions).count(executor) > 0;
    }

    @Override
    public final Class<UserData> getEntityClass() {
        return UserData.class;
    }

    @Override
    public final String getTableName() {
        // Returned already quoted, as it appears in the SQL strings.
        return "`SesameUserData`";
    }

    @Override
    public final String getInsertSql() {
        // Column order here fixes the placeholder positions used by bindToInsertStatement.
        return "INSERT INTO `SesameUserData`(`userId`,`deviceId`,`userIdMd5`,`permission`,`firstName`,`lastName`,`period`,`priority`,`registered`,`email`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateSql() {
        // Ten SET placeholders followed by the two key placeholders, twelve in total.
        return "UPDATE `SesameUserData` SET `userId`=?,`deviceId`=?,`userIdMd5`=?,`permission`=?,`firstName`=?,`lastName`=?,`period`=?,`priority`=?,`registered`=?,`email`=? WHERE `userId`=? AND `deviceId`=?";
    }

    @Override
    public final String getDeleteSql() {
        // Matches rows by the composite key bound in bindToDeleteStatement.
        return "DELETE FROM `SesameUserData` WHERE `userId`=? AND `deviceId`=?";
    }

    @Override
    public final String getCreateTableSql() {
        // IF NOT EXISTS makes repeated calls harmless; the primary key spans userId and deviceId,
        // so one user may appear once per device.
        return "CREATE TABLE IF NOT EXISTS `SesameUserData`(`userId` TEXT, `deviceId` TEXT, `userIdMd5` TEXT, `permission` INTEGER, `firstName` TEXT, `lastName` TEXT, `period` TEXT, `priority` INTEGER, `registered` INTEGER, `email` TEXT, PRIMARY KEY(`userId`, `deviceId`))";
    }

    public UserDataEntityInfo(Database database) {
        super(database);
    }
}
