/*
 * Maps GatewayData objects to and from the GatewayData table: it supplies the insert, update,
 * delete and create SQL, binds an object's fields into those statements by position, copies a
 * cursor row back into an object, and fills ContentValues. Every key-based operation (the update's
 * WHERE, delete, exists and primaryKeyQuery) matches on gatewayId alone, the table's single
 * primary key. Twelve ColumnProperty fields name the columns, and the static block lists them in
 * the order the SQL and bind methods use. Reading goes by column name, so it tolerates missing
 * columns, while writing goes by index, so it depends on that order.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.GatewayData;

/**
 * Maps GatewayData to the `GatewayData` table. Column order is shared by the insert SQL, the
 * update SQL, bindToInsertStatement and bindToUpdateStatement, so adding or moving a column means changing all
 * four together.
 */
public final class GatewayDataEntityInfo extends EntityInfo {
    /**
     * Column handles keyed by field name on GatewayData; gatewayIdColumn also builds the
     * primary-key condition in buildPrimaryKeyQuery.
     */
    public static final ColumnProperty<String> gatewayIdColumn = new ColumnProperty<>(GatewayData
            .class, "gatewayId");
    public static final ColumnProperty<Integer> permissionColumn = new ColumnProperty<>(GatewayData
            .class, "permission");
    private static ColumnProperty<String> ownerIdColumn = new ColumnProperty<>(GatewayData.class, "ownerId");
    private static ColumnProperty<String> ownerKeyColumn = new ColumnProperty<>(GatewayData.class, "ownerKey");
    private static ColumnProperty<String> gatewayPasswordColumn = new ColumnProperty<>(GatewayData
            .class, "gatewayPassword");
    private static ColumnProperty<String> encryptedGatewayPasswordColumn = new ColumnProperty<>
            (GatewayData.class, "encryptedGatewayPassword");
    public static final ColumnProperty<String> gatewayNameColumn = new ColumnProperty<>(GatewayData
            .class, "gatewayName");
    public static final ColumnProperty<String> commonNameColumn = new ColumnProperty<>(GatewayData
            .class, "commonName");
    private static ColumnProperty<Long> priorityColumn = new ColumnProperty<>(GatewayData.class,
            "priority");
    public static final ColumnProperty<Long> timeStampColumn = new ColumnProperty<>(GatewayData
            .class, "timeStamp");
    private static ColumnProperty<String> sesamesColumn = new ColumnProperty<>(GatewayData.class,
            "sesames");
    private static ColumnProperty<String> wifiSSIDColumn = new ColumnProperty<>(GatewayData.class,
            "wifiSSID");

    static {
        // Holds the twelve column handles in table order, the same order the SQL strings and bind
        // methods follow.
        Property[] properties = {
                gatewayIdColumn,
                permissionColumn,
                ownerIdColumn,
                ownerKeyColumn,
                gatewayPasswordColumn,
                encryptedGatewayPasswordColumn,
                gatewayNameColumn,
                commonNameColumn,
                priorityColumn,
                timeStampColumn,
                sesamesColumn,
                wifiSSIDColumn
        };
    }

    public GatewayDataEntityInfo(Database database) {
        super(database);
    }

    @Override
    public Class<GatewayData> getEntityClass() {
        return GatewayData.class;
    }

    @Override
    public String getTableName() {
        // The name comes back already wrapped in backticks, as in the SQL strings below.
        return "`GatewayData`";
    }

    @Override
    public Object createEntity() {
        // Returns an empty GatewayData; readFromCursor then sets every field, using 0 or null
        // where the cursor lacks a value.
        return new GatewayData();
    }

    @Override
    public String getInsertSql() {
        // Twelve placeholders here match the twelve bind indexes in bindToInsertStatement, from 1 for
        // gatewayId to 12 for wifiSSID.
        return "INSERT INTO `GatewayData`(`gatewayId`,`permission`,`ownerId`,`ownerKey`," +
                "`gatewayPassword`,`encryptedGatewayPassword`,`gatewayName`,`commonName`," +
                "`priority`,`timeStamp`,`sesames`,`wifiSSID`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public String getUpdateSql() {
        // The thirteenth placeholder is the WHERE key. bindToUpdateStatement fills it with gatewayId at
        // index 13, after the twelve SET values.
        return "UPDATE `GatewayData` SET `gatewayId`=?,`permission`=?,`ownerId`=?,`ownerKey`" +
                "=?,`gatewayPassword`=?,`encryptedGatewayPassword`=?,`gatewayName`=?," +
                "`commonName`=?,`priority`=?,`timeStamp`=?,`sesames`=?,`wifiSSID`=? WHERE `gatewayId`=?";
    }

    @Override
    public String getDeleteSql() {
        // Deletes by primary key only. bindToDeleteStatement binds gatewayId at index 1.
        return "DELETE FROM `GatewayData` WHERE `gatewayId`=?";
    }

    @Override
    public String getCreateTableSql() {
        // gatewayId is the only key column. permission, priority and timeStamp are INTEGER to
        // match the bindLong calls and the getInt and getLong reads; the rest are TEXT. IF NOT
        // EXISTS means running this against an existing table neither fails nor changes its
        // columns.
        return "CREATE TABLE IF NOT EXISTS `GatewayData`(`gatewayId` TEXT, `permission` INTEGER," +
                " `ownerId` TEXT, `ownerKey` TEXT, `gatewayPassword` TEXT, " +
                "`encryptedGatewayPassword` TEXT, `gatewayName` TEXT, `commonName` TEXT," +
                " `priority` INTEGER, `timeStamp` INTEGER, `sesames` TEXT, `wifiSSID` TEXT, " +
                "PRIMARY KEY(`gatewayId`))";
    }

    @Override
    public void bindToUpdateStatement(SqlStatement sqlStatement, Object obj) {
        // Because index 1 (SET gatewayId) and index 13 (WHERE gatewayId) get the same value, this
        // statement can never rename a row's key: it only updates the row whose gatewayId already
        // equals the object's. After gatewayId is changed on an object, an update matches the new
        // value, not the old row.
        GatewayData gatewayData = (GatewayData) obj;
        sqlStatement.bindString(1, gatewayData.gatewayId);
        // Permission is read through getPermission rather than the field, here and in the insert
        // and ContentValues paths; the int is widened to long for binding.
        sqlStatement.bindLong(2, gatewayData.getPermission());
        sqlStatement.bindString(3, gatewayData.ownerId);
        sqlStatement.bindString(4, gatewayData.ownerKey);
        sqlStatement.bindString(5, gatewayData.gatewayPassword);
        sqlStatement.bindString(6, gatewayData.encryptedGatewayPassword);
        sqlStatement.bindString(7, gatewayData.gatewayName);
        sqlStatement.bindString(8, gatewayData.commonName);
        sqlStatement.bindLong(9, gatewayData.priority);
        sqlStatement.bindLong(10, gatewayData.timeStamp);
        sqlStatement.bindString(11, gatewayData.sesames);
        sqlStatement.bindString(12, gatewayData.wifiSSID);
        // WHERE `gatewayId`=?
        sqlStatement.bindString(13, gatewayData.gatewayId);
    }

    @Override
    public void readFromCursor(CursorHolder cursorHolder, Object obj) {
        // Each column is looked up by name, and a column absent from the cursor (index -1) or
        // holding SQL NULL yields null for strings and 0 for numbers. The object's earlier values
        // are overwritten either way: a cursor selecting only gatewayId and gatewayName leaves
        // permission, priority and timeStamp at 0 and the other strings null.
        GatewayData gatewayData = (GatewayData) obj;
        int columnIndex = cursorHolder.cursor.getColumnIndex("gatewayId");
        gatewayData.gatewayId = (columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)) ? cursorHolder.cursor
                .getString(columnIndex) : null;
        int columnIndex2 = cursorHolder.cursor.getColumnIndex("permission");
        // Permission is written through setPermission, matching the getter used when binding.
        gatewayData.setPermission((columnIndex2 == -1 || cursorHolder.cursor
                .isNull(columnIndex2)) ? 0 : cursorHolder.cursor.getInt(columnIndex2));
        int columnIndex3 = cursorHolder.cursor.getColumnIndex("ownerId");
        gatewayData.ownerId = (columnIndex3 == -1 || cursorHolder.cursor.isNull(columnIndex3)) ? null : cursorHolder
                .cursor.getString(columnIndex3);
        int columnIndex4 = cursorHolder.cursor.getColumnIndex("ownerKey");
        gatewayData.ownerKey = (columnIndex4 == -1 || cursorHolder.cursor.isNull(columnIndex4)) ? null : cursorHolder
                .cursor.getString(columnIndex4);
        int columnIndex5 = cursorHolder.cursor.getColumnIndex("gatewayPassword");
        gatewayData.gatewayPassword = (columnIndex5 == -1 || cursorHolder.cursor
                .isNull(columnIndex5)) ? null : cursorHolder.cursor.getString(columnIndex5);
        int columnIndex6 = cursorHolder.cursor.getColumnIndex("encryptedGatewayPassword");
        gatewayData.encryptedGatewayPassword = (columnIndex6 == -1 || cursorHolder.cursor
                .isNull(columnIndex6)) ? null : cursorHolder.cursor.getString(columnIndex6);
        int columnIndex7 = cursorHolder.cursor.getColumnIndex("gatewayName");
        gatewayData.gatewayName = (columnIndex7 == -1 || cursorHolder.cursor
                .isNull(columnIndex7)) ? null : cursorHolder.cursor.getString(columnIndex7);
        int columnIndex8 = cursorHolder.cursor.getColumnIndex("commonName");
        gatewayData.commonName = (columnIndex8 == -1 || cursorHolder.cursor
                .isNull(columnIndex8)) ? null : cursorHolder.cursor.getString(columnIndex8);
        int columnIndex9 = cursorHolder.cursor.getColumnIndex("priority");
        gatewayData.priority = (columnIndex9 == -1 || cursorHolder.cursor
                .isNull(columnIndex9)) ? 0 : cursorHolder.cursor.getLong(columnIndex9);
        int columnIndex10 = cursorHolder.cursor.getColumnIndex("timeStamp");
        gatewayData.timeStamp = (columnIndex10 == -1 || cursorHolder.cursor
                .isNull(columnIndex10)) ? 0 : cursorHolder.cursor.getLong(columnIndex10);
        int columnIndex11 = cursorHolder.cursor.getColumnIndex("sesames");
        gatewayData.sesames = (columnIndex11 == -1 || cursorHolder.cursor
                .isNull(columnIndex11)) ? null : cursorHolder.cursor.getString(columnIndex11);
        int columnIndex12 = cursorHolder.cursor.getColumnIndex("wifiSSID");
        gatewayData.wifiSSID = (columnIndex12 == -1 || cursorHolder.cursor
                .isNull(columnIndex12)) ? null : cursorHolder.cursor.getString(columnIndex12);
    }

    @Override
    public void bindToDeleteStatement(SqlStatement sqlStatement, Object obj) {
        // Binds only the key, the single placeholder of getDeleteSql; the object's other fields
        // are ignored.
        sqlStatement.bindString(1, ((GatewayData) obj).gatewayId);
    }

    @Override
    public void bindToInsertStatement(SqlStatement sqlStatement, Object obj) {
        // Same indexes and values as the first twelve binds of bindToUpdateStatement; there is no
        // key bind because the insert has no WHERE clause.
        GatewayData gatewayData = (GatewayData) obj;
        sqlStatement.bindString(1, gatewayData.gatewayId);
        sqlStatement.bindLong(2, gatewayData.getPermission());
        sqlStatement.bindString(3, gatewayData.ownerId);
        sqlStatement.bindString(4, gatewayData.ownerKey);
        sqlStatement.bindString(5, gatewayData.gatewayPassword);
        sqlStatement.bindString(6, gatewayData.encryptedGatewayPassword);
        sqlStatement.bindString(7, gatewayData.gatewayName);
        sqlStatement.bindString(8, gatewayData.commonName);
        sqlStatement.bindLong(9, gatewayData.priority);
        sqlStatement.bindLong(10, gatewayData.timeStamp);
        sqlStatement.bindString(11, gatewayData.sesames);
        sqlStatement.bindString(12, gatewayData.wifiSSID);
    }

    @Override
    public boolean exists(Object obj, QueryState queryState) {
        // Counts rows matching the object's primary-key condition and reports whether there is at
        // least one; the empty property array is what the counted select is built from.
        GatewayData gatewayData = (GatewayData) obj;
        Property[] propertyArray = {};
        QueryCondition[] queryConditions = {
                buildPrimaryKeyQuery(gatewayData)
        };
        EntityQuery<GatewayData> entityQuery = new EntityQuery<>(new SelectQuery
                (propertyArray), GatewayData.class);
        return new QueryExecutor<>(entityQuery, queryConditions).count(queryState) > 0;
    }

    @Override
    public WhereClause primaryKeyQuery(Object obj) {
        return buildPrimaryKeyQuery((GatewayData) obj);
    }

    @Override
    public void bindContentValues(ContentValues contentValues, Object obj) {
        // Fills the same twelve columns as the insert binds, keyed by backtick-quoted names as in
        // the SQL; unlike bindToUpdateStatement there is no separate key entry.
        GatewayData gatewayData = (GatewayData) obj;
        contentValues.put("`gatewayId`", gatewayData.gatewayId);
        contentValues.put("`permission`", gatewayData.getPermission());
        contentValues.put("`ownerId`", gatewayData.ownerId);
        contentValues.put("`ownerKey`", gatewayData.ownerKey);
        contentValues.put("`gatewayPassword`", gatewayData.gatewayPassword);
        contentValues.put("`encryptedGatewayPassword`", gatewayData.encryptedGatewayPassword);
        contentValues.put("`gatewayName`", gatewayData.gatewayName);
        contentValues.put("`commonName`", gatewayData.commonName);
        contentValues.put("`priority`", gatewayData.priority);
        contentValues.put("`timeStamp`", gatewayData.timeStamp);
        contentValues.put("`sesames`", gatewayData.sesames);
        contentValues.put("`wifiSSID`", gatewayData.wifiSSID);
    }

    private static WhereClause buildPrimaryKeyQuery(GatewayData gatewayData) {
        // Builds a WHERE clause with the one condition gatewayId equals the object's gatewayId,
        // joined by AND and marked changed. If eq returns null, the clause comes back with no
        // conditions and changed left as created.
        WhereClause whereClause = WhereClause.create();
        ValueCondition<String> operator = gatewayIdColumn.eq(gatewayData.gatewayId);
        if (operator != null) {
            whereClause.setSeparator("AND");
            whereClause.conditions.add(operator);
            whereClause.changed = true;
        }
        return whereClause;
    }
}
