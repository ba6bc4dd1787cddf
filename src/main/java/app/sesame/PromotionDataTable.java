/*
 * Maps PromotionData objects to the PromotionData SQLite table. It supplies SQL strings for
 * create, insert, update and delete, binders that fill their ? placeholders from an entity, and a
 * reader that fills an entity from a cursor. The positional binders must follow the column order
 * in the SQL strings (pk, beginAt, endAt, icon, url); update and delete end with a pk placeholder.
 * exists and primaryKeyQuery both use a WHERE clause on pk alone.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.PromotionData;

public final class PromotionDataTable extends EntityInfo<PromotionData> {
    /**
     * The primary-key column; buildPrimaryKeyCondition turns it into the pk equality test.
     */
    private static ColumnProperty<String> primaryKeyField = new ColumnProperty(PromotionData.class, "pk");
    public static final ColumnProperty<Long> beginAtField = new ColumnProperty(PromotionData.class, "beginAt");
    public static final ColumnProperty<Long> endAtField = new ColumnProperty(PromotionData.class, "endAt");
    private static ColumnProperty<String> iconField = new ColumnProperty(PromotionData.class, "icon");
    private static ColumnProperty<String> urlField = new ColumnProperty(PromotionData.class, "url");

    static {
        Property[] allProperties = {primaryKeyField, beginAtField, endAtField, iconField, urlField};
    }

    @Override
    public final PromotionData createEntity() {
        return new PromotionData();
    }

    @Override
    public final void bindToInsertStatement(SqlStatement preparedStatement, PromotionData entity) {
        // Positions 1 to 5 match the column list of getInsertSql one for one.
        preparedStatement.bindString(1, entity.pk);
        preparedStatement.bindLong(2, entity.beginAt);
        preparedStatement.bindLong(3, entity.endAt);
        preparedStatement.bindString(4, entity.icon);
        preparedStatement.bindString(5, entity.url);
    }

    @Override
    public final void readFromCursor(CursorHolder new_val, PromotionData entity) {
        int columnIndex = new_val.cursor.getColumnIndex("pk");
        // Columns are found by name, so cursor column order does not matter; a missing column
        // (index -1) or SQL NULL gives null for text fields and 0 for beginAt and endAt.
        entity.pk = columnIndex != -1 && !new_val.cursor.isNull(columnIndex) ? new_val.cursor.getString(columnIndex) : null;
        int columnIndex2 = new_val.cursor.getColumnIndex("beginAt");
        entity.beginAt = columnIndex2 != -1 && !new_val.cursor.isNull(columnIndex2) ? new_val.cursor.getLong(columnIndex2) : 0;
        int columnIndex3 = new_val.cursor.getColumnIndex("endAt");
        entity.endAt = columnIndex3 != -1 && !new_val.cursor.isNull(columnIndex3) ? new_val.cursor.getLong(columnIndex3) : 0;
        int columnIndex4 = new_val.cursor.getColumnIndex("icon");
        entity.icon = columnIndex4 != -1 && !new_val.cursor.isNull(columnIndex4) ? new_val.cursor.getString(columnIndex4) : null;
        int columnIndex5 = new_val.cursor.getColumnIndex("url");
        entity.url = columnIndex5 != -1 && !new_val.cursor.isNull(columnIndex5) ? new_val.cursor.getString(columnIndex5) : null;
    }

    @Override
    public final void bindToDeleteStatement(SqlStatement preparedStatement, PromotionData entity) {
        // Fills the only placeholder of getDeleteSql, the pk in its WHERE clause.
        preparedStatement.bindString(1, entity.pk);
    }

    @Override
    public final void bindToUpdateStatement(SqlStatement preparedStatement, PromotionData entity) {
        // Binds the SET values, then the WHERE pk placeholder at position 6.
        preparedStatement.bindString(1, entity.pk);
        preparedStatement.bindLong(2, entity.beginAt);
        preparedStatement.bindLong(3, entity.endAt);
        preparedStatement.bindString(4, entity.icon);
        preparedStatement.bindString(5, entity.url);
        preparedStatement.bindString(6, entity.pk);
    }

    @Override
    public final boolean exists(PromotionData entity, QueryState queryState) {
        Property[] propertyArr = new Property[0];
        // Counts the rows that match the pk condition, with an empty select list; any count above
        // 0 means the entity is already stored.
        return new QueryExecutor(new EntityQuery(new SelectQuery(propertyArr), PromotionData.class), buildPrimaryKeyCondition(entity)).count(queryState) > 0;
    }

    @Override
    public final WhereClause primaryKeyQuery(PromotionData entity) {
        return buildPrimaryKeyCondition(entity);
    }

    @Override
    public final void bindContentValues(ContentValues new_val, PromotionData entity) {
        // Keys carry the same backtick quoting as the SQL strings; beginAt and endAt are stored as
        // longs.
        new_val.put("`pk`", entity.pk);
        new_val.put("`beginAt`", entity.beginAt);
        new_val.put("`endAt`", entity.endAt);
        new_val.put("`icon`", entity.icon);
        new_val.put("`url`", entity.url);
    }

    public PromotionDataTable(Database database) {
        super(database);
    }

    @Override
    public final Class<PromotionData> getEntityClass() {
        return PromotionData.class;
    }

    @Override
    public final String getTableName() {
        return "`PromotionData`";
    }

    @Override
    public final String getInsertSql() {
        return "INSERT INTO `PromotionData`(`pk`,`beginAt`,`endAt`,`icon`,`url`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final String getUpdateSql() {
        return "UPDATE `PromotionData` SET `pk`=?,`beginAt`=?,`endAt`=?,`icon`=?,`url`=? WHERE `pk`=?";
    }

    @Override
    public final String getDeleteSql() {
        return "DELETE FROM `PromotionData` WHERE `pk`=?";
    }

    @Override
    public final String getCreateTableSql() {
        // pk is the TEXT primary key, so inserting a second row with the same pk breaks the key
        // constraint; IF NOT EXISTS makes repeated creation a no-op.
        return "CREATE TABLE IF NOT EXISTS `PromotionData`(`pk` TEXT, `beginAt` INTEGER, `endAt` INTEGER, `icon` TEXT, `url` TEXT, PRIMARY KEY(`pk`))";
    }

    private static WhereClause buildPrimaryKeyCondition(PromotionData promotionData) {
        WhereClause create = WhereClause.create();
        ValueCondition<String> eq = primaryKeyField.eq(promotionData.pk);
        // The condition is added, joined with AND, only when eq returns one; otherwise an empty
        // clause is returned with changed left untouched.
        if (eq != null) {
            create.setSeparator("AND");
            create.conditions.add(eq);
            create.changed = true;
        }
        return create;
    }
}
