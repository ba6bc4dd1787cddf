/*
 * Maps device action log entries to and from one SQLite table whose primary key is the pair
 * (deviceId, timestamp). The SQL strings and the bind methods must list the 19 columns in the same
 * order: bindToInsertStatement fills positions 1 to 19, bindToUpdateStatement reuses it and adds
 * the key at 20 and 21, and readFromCursor reads the columns back by name. exists and
 * primaryKeyQuery find a row by the same key pair that the update and delete statements use.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.DeviceActionLog;

/**
 * Maps DeviceActionLog to the DeviceActionLog table, keyed by (deviceId, timestamp), and holds
 * the columns its queries test. The lookups pass the lock's device id, so accessId is the
 * deviceId column.
 */
public final class DeviceActionLogTable extends EntityInfo<DeviceActionLog> {
    public static final ColumnProperty<String> accessId = new ColumnProperty<>(DeviceActionLog.class, "deviceId");
    public static final ColumnProperty<Integer> action = new ColumnProperty<>(DeviceActionLog.class, "action");
    public static final ColumnProperty<Long> timestamp = new ColumnProperty<>(DeviceActionLog.class, "timestamp");
    /**
     * Stored as REAL, so bindToInsertStatement writes it with bindDouble and readFromCursor reads
     * it with getDouble.
     */
    public static final ColumnProperty<Double> ingestionAt = new ColumnProperty<>(DeviceActionLog.class, "ingestionAt");
    /**
     * The three upload flags and succeed are stored as INTEGER 1 or 0. readFromCursor turns only
     * the value 1 back into true, so any other number reads as false.
     */
    public static final ColumnProperty<Boolean> shouldUpload = new ColumnProperty<>(DeviceActionLog.class, "shouldUpload");
    public static final ColumnProperty<Boolean> shouldUploadAsSWError = new ColumnProperty<>(DeviceActionLog.class, "shouldUploadAsSWError");
    public static final ColumnProperty<Boolean> shouldUploadAsHWError = new ColumnProperty<>(DeviceActionLog.class, "shouldUploadAsHWError");
    /**
     * The text column added with succeed and rssi.
     */
    public static final ColumnProperty<String> defaultTextColumn = new ColumnProperty<>(DeviceActionLog.class, "source");

    public DeviceActionLogTable(Database database) {
        super(database);
    }

    @Override
    public Class<DeviceActionLog> getEntityClass() {
        return DeviceActionLog.class;
    }

    @Override
    public String getTableName() {
        return "`DeviceActionLog`";
    }

    @Override
    public DeviceActionLog createEntity() {
        return new DeviceActionLog();
    }

    @Override
    public String getInsertSql() {
        // This column order fixes the parameter positions: deviceId is 1, timestamp 12 and flag
        // 19. bindToInsertStatement must bind in exactly this order.
        return "INSERT INTO `DeviceActionLog`(`deviceId`,`accessId`,`actorId`,`actorName`,`remoteActorId`,`remoteActorName`,`location`,`action`,`shouldUpload`,`shouldUploadAsSWError`,`shouldUploadAsHWError`,`timestamp`,`ingestionAt`,`succeed`,`source`,`rssi`,`commandError`,`commandEntryPoint`,`flag`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public String getUpdateSql() {
        // Parameters 1 to 19 are the new values in insert order, and 20 and 21 are the key of the
        // row to change. The key columns are written too, but with the same values the WHERE
        // clause matched.
        return "UPDATE `DeviceActionLog` SET `deviceId`=?,`accessId`=?,`actorId`=?,`actorName`=?,`remoteActorId`=?,`remoteActorName`=?,`location`=?,`action`=?,`shouldUpload`=?,`shouldUploadAsSWError`=?,`shouldUploadAsHWError`=?,`timestamp`=?,`ingestionAt`=?,`succeed`=?,`source`=?,`rssi`=?,`commandError`=?,`commandEntryPoint`=?,`flag`=? WHERE `deviceId`=? AND `timestamp`=?";
    }

    @Override
    public String getDeleteSql() {
        // Removes at most one row, because deviceId and timestamp together form the primary key.
        return "DELETE FROM `DeviceActionLog` WHERE `deviceId`=? AND `timestamp`=?";
    }

    @Override
    public String getCreateTableSql() {
        // IF NOT EXISTS makes the call harmless when the table is already there, but it adds no
        // columns to an existing table. Two logs of one device with the same timestamp share a
        // key, so the second insert conflicts with the first.
        return "CREATE TABLE IF NOT EXISTS `DeviceActionLog`(`deviceId` TEXT, `accessId` TEXT, `actorId` TEXT, `actorName` TEXT, `remoteActorId` TEXT, `remoteActorName` TEXT, `location` TEXT, `action` INTEGER, `shouldUpload` INTEGER, `shouldUploadAsSWError` INTEGER, `shouldUploadAsHWError` INTEGER, `timestamp` INTEGER, `ingestionAt` REAL, `succeed` INTEGER, `source` TEXT, `rssi` INTEGER, `commandError` TEXT, `commandEntryPoint` TEXT, `flag` TEXT, PRIMARY KEY(`deviceId`, `timestamp`))";
    }

    @Override
    public void bindToInsertStatement(SqlStatement statement, DeviceActionLog log) {
        // Positions follow the column list in getInsertSql; a shift here would store values under
        // the wrong columns.
        statement.bindString(1, log.getDeviceId());
        statement.bindString(2, log.getAccessId());
        statement.bindString(3, log.getActorId());
        statement.bindString(4, log.getActorName());
        statement.bindString(5, log.getRemoteActorId());
        statement.bindString(6, log.getRemoteActorName());
        statement.bindString(7, log.getLocation());
        statement.bindLong(8, log.getAction());
        // Booleans are written as 1 or 0, which readFromCursor turns back by testing for 1.
        statement.bindLong(9, log.isShouldUpload() ? 1 : 0);
        statement.bindLong(10, log.isShouldUploadAsSWError() ? 1 : 0);
        statement.bindLong(11, log.isShouldUploadAsHWError() ? 1 : 0);
        statement.bindLong(12, log.getTimestamp());
        statement.bindDouble(13, log.getIngestionAt());
        statement.bindLong(14, log.isSucceed() ? 1 : 0);
        statement.bindString(15, log.getSource());
        statement.bindLong(16, log.getRssi());
        statement.bindString(17, log.getCommandError());
        statement.bindString(18, log.getCommandEntryPoint());
        statement.bindString(19, log.getFlag());
    }

    @Override
    public void bindToUpdateStatement(SqlStatement statement, DeviceActionLog log) {
        // Reusing the insert binding keeps positions 1 to 19 in one place, and only the WHERE key
        // is added after them. Example: a log of device d1 at timestamp 1000 binds d1 at 20 and
        // 1000 at 21, so only that row is rewritten. A log whose deviceId or timestamp was changed
        // in memory matches the row under its new key, not its old one.
        bindToInsertStatement(statement, log);
        statement.bindString(20, log.getDeviceId());
        statement.bindLong(21, log.getTimestamp());
    }

    @Override
    public void bindToDeleteStatement(SqlStatement statement, DeviceActionLog log) {
        // Binds the same key pair, in the same order, as the WHERE clause of getDeleteSql.
        statement.bindString(1, log.getDeviceId());
        statement.bindLong(2, log.getTimestamp());
    }

    @Override
    public void bindContentValues(ContentValues values, DeviceActionLog log) {
        // The keys carry the same backticks as the SQL strings. Values go in as the getters return
        // them, with booleans written as 1 or 0.
        values.put("`deviceId`", log.getDeviceId());
        values.put("`accessId`", log.getAccessId());
        values.put("`actorId`", log.getActorId());
        values.put("`actorName`", log.getActorName());
        values.put("`remoteActorId`", log.getRemoteActorId());
        values.put("`remoteActorName`", log.getRemoteActorName());
        values.put("`location`", log.getLocation());
        values.put("`action`", log.getAction());
        values.put("`shouldUpload`", log.isShouldUpload() ? 1 : 0);
        values.put("`shouldUploadAsSWError`", log.isShouldUploadAsSWError() ? 1 : 0);
        values.put("`shouldUploadAsHWError`", log.isShouldUploadAsHWError() ? 1 : 0);
        values.put("`timestamp`", log.getTimestamp());
        values.put("`ingestionAt`", log.getIngestionAt());
        values.put("`succeed`", log.isSucceed() ? 1 : 0);
        values.put("`source`", log.getSource());
        values.put("`rssi`", log.getRssi());
        values.put("`commandError`", log.getCommandError());
        values.put("`commandEntryPoint`", log.getCommandEntryPoint());
        values.put("`flag`", log.getFlag());
    }

    @Override
    public void readFromCursor(CursorHolder holder, DeviceActionLog log) {
        int index;
        // Each column is looked up by name. A column missing from the cursor (index -1) or holding
        // NULL leaves the field at null, 0 or false, so a query that selects only some columns
        // still fills an entity.
        index = holder.getColumnIndex("deviceId");
        log.setDeviceId(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("accessId");
        log.setAccessId(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("actorId");
        log.setActorId(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("actorName");
        log.setActorName(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("remoteActorId");
        log.setRemoteActorId(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("remoteActorName");
        log.setRemoteActorName(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("location");
        log.setLocation(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("action");
        log.setAction(index != -1 && !holder.isNull(index) ? holder.cursor.getInt(index) : 0);
        index = holder.getColumnIndex("shouldUpload");
        log.setShouldUpload(index != -1 && !holder.isNull(index) && holder.cursor.getInt(index) == 1);
        index = holder.getColumnIndex("shouldUploadAsSWError");
        log.setShouldUploadAsSWError(index != -1 && !holder.isNull(index) && holder.cursor.getInt(index) == 1);
        index = holder.getColumnIndex("shouldUploadAsHWError");
        log.setShouldUploadAsHWError(index != -1 && !holder.isNull(index) && holder.cursor.getInt(index) == 1);
        index = holder.getColumnIndex("timestamp");
        // A missing timestamp reads as 0, so such an entity no longer carries the key of the row
        // it came from.
        log.setTimestamp(index != -1 && !holder.isNull(index) ? holder.cursor.getLong(index) : 0);
        index = holder.getColumnIndex("ingestionAt");
        log.setIngestionAt(index != -1 && !holder.isNull(index) ? holder.cursor.getDouble(index) : 0);
        index = holder.getColumnIndex("succeed");
        log.setSucceed(index != -1 && !holder.isNull(index) && holder.cursor.getInt(index) == 1);
        index = holder.getColumnIndex("source");
        log.setSource(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("rssi");
        log.setRssi(index != -1 && !holder.isNull(index) ? holder.cursor.getInt(index) : 0);
        index = holder.getColumnIndex("commandError");
        log.setCommandError(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("commandEntryPoint");
        log.setCommandEntryPoint(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
        index = holder.getColumnIndex("flag");
        log.setFlag(index != -1 && !holder.isNull(index) ? holder.cursor.getString(index) : null);
    }

    @Override
    public boolean exists(DeviceActionLog log, QueryState state) {
        // Counts the rows that match the primary key instead of loading them. The result is true
        // when at least one exists, and the key allows at most one.
        return new QueryExecutor<>(new EntityQuery<>(new SelectQuery(), DeviceActionLog.class), primaryKeyQuery(log)).count(state) > 0;
    }

    @Override
    public WhereClause primaryKeyQuery(DeviceActionLog log) {
        // The two conditions are ANDed, matching the WHERE clause of the update and delete
        // statements, so exists checks the very row those statements would touch.
        return WhereClause.create().and(accessId.eq(log.getDeviceId())).and(timestamp.eq(log.getTimestamp()));
    }
}
