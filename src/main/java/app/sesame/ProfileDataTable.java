/*
 * Maps ProfileData objects to and from rows of the ProfileData table, with email as the primary
 * key. The SQL strings hold ? placeholders, and the bind methods fill them in the same column
 * order: email, uuid, firstName, lastName, avatarUrl. Rows read back go through readFromCursor.
 * exists builds a count query from primaryKeyQuery and runs it on the given QueryState's database.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.ProfileData;

/**
 * Maps ProfileData to the ProfileData table, keyed by email.
 */
public final class ProfileDataTable extends EntityInfo<ProfileData> {
    /**
     * primaryKeyQuery uses this column to build the key condition that exists and other keyed
     * lookups match on.
     */
    public static final ColumnProperty<String> emailColumn = new ColumnProperty<>(ProfileData.class, "email");
    public static final ColumnProperty<String> uuidColumn = new ColumnProperty<>(ProfileData.class, "uuid");

    public ProfileDataTable(Database database) {
        super(database);
    }

    @Override
    public Class<ProfileData> getEntityClass() {
        return ProfileData.class;
    }

    @Override
    public String getTableName() {
        return "`ProfileData`";
    }

    @Override
    public ProfileData createEntity() {
        return new ProfileData();
    }

    @Override
    public String getInsertSql() {
        return "INSERT INTO `ProfileData`(`email`,`uuid`,`firstName`,`lastName`,`avatarUrl`) VALUES (?,?,?,?,?)";
    }

    @Override
    public String getUpdateSql() {
        // The sixth placeholder is the WHERE key. bindToUpdateStatement fills it with the same
        // email it writes into SET, so the row is found by the profile's current email and the key
        // itself cannot be changed through this statement.
        return "UPDATE `ProfileData` SET `email`=?,`uuid`=?,`firstName`=?,`lastName`=?,`avatarUrl`=? WHERE `email`=?";
    }

    @Override
    public String getDeleteSql() {
        return "DELETE FROM `ProfileData` WHERE `email`=?";
    }

    @Override
    public String getCreateTableSql() {
        // Only email carries a key constraint; the other four columns take any text or NULL.
        return "CREATE TABLE IF NOT EXISTS `ProfileData`(`email` TEXT, `uuid` TEXT, `firstName` TEXT, `lastName` TEXT, `avatarUrl` TEXT, PRIMARY KEY(`email`))";
    }

    @Override
    public void bindToInsertStatement(SqlStatement statement, ProfileData profile) {
        // Bind indices follow the column order in getInsertSql and the first five in getUpdateSql;
        // changing one list without the others shifts every value.
        statement.bindString(1, profile.getEmail());
        statement.bindString(2, profile.getUUID());
        statement.bindString(3, profile.getFirstName());
        statement.bindString(4, profile.getLastName());
        statement.bindString(5, profile.getAvatarUrl());
    }

    @Override
    public void bindToUpdateStatement(SqlStatement statement, ProfileData profile) {
        // Slots 1 to 5 are shared with the insert because SET lists the columns in the insert's
        // order; only slot 6 is added.
        bindToInsertStatement(statement, profile);
        statement.bindString(6, profile.getEmail());
    }

    @Override
    public void bindToDeleteStatement(SqlStatement statement, ProfileData profile) {
        statement.bindString(1, profile.getEmail());
    }

    @Override
    public void bindContentValues(ContentValues values, ProfileData profile) {
        // Keys keep the backtick quoting used in the SQL strings.
        values.put("`email`", profile.getEmail());
        values.put("`uuid`", profile.getUUID());
        values.put("`firstName`", profile.getFirstName());
        values.put("`lastName`", profile.getLastName());
        values.put("`avatarUrl`", profile.getAvatarUrl());
    }

    @Override
    public void readFromCursor(CursorHolder holder, ProfileData profile) {
        profile.setEmail(readString(holder, "email"));
        profile.setUUID(readString(holder, "uuid"));
        profile.setFirstName(readString(holder, "firstName"));
        profile.setLastName(readString(holder, "lastName"));
        profile.setAvatarUrl(readString(holder, "avatarUrl"));
    }

    /**
     * Gives null when the cursor lacks the column, for example with a narrower projection, and
     * also when the stored value is SQL NULL.
     */
    private static String readString(CursorHolder holder, String column) {
        int index = holder.getColumnIndex(column);
        return index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null;
    }

    @Override
    public boolean exists(ProfileData profile, QueryState state) {
        // Runs SELECT COUNT(*) over a select of ProfileData filtered by email; any count above
        // zero means a row with this email is stored.
        return new QueryExecutor<>(new EntityQuery<>(new SelectQuery(), ProfileData.class), primaryKeyQuery(profile)).count(state) > 0;
    }

    @Override
    public WhereClause primaryKeyQuery(ProfileData profile) {
        return WhereClause.create().and(emailColumn.eq(profile.getEmail()));
    }
}
