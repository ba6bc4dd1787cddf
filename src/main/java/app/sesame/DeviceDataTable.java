/*
 * Maps SesameData objects to rows of the SQLite table DeviceData and back, for a DBFlow-style
 * database layer. The class supplies the SQL text for creating the table and for inserting,
 * updating and deleting rows. Its binders copy model values into numbered statement slots or into
 * ContentValues, and readFromCursor copies a result row back into a model. The slot numbers in
 * every binder must follow the column order of the SQL strings, so those four places change
 * together. deviceId is the primary key, and the delete, update, exists and primaryKeyQuery paths
 * all pick rows by that one column. Booleans are stored as 0 or 1, and the one Date column is
 * stored as epoch milliseconds.
 */
package app.sesame;

import android.content.ContentValues;

import co.elvotor.sesame.model.SesameData;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.Date;

/**
 * Each ColumnProperty below names one column on SesameData.class. The public ones can be used by
 * queries outside this class; the private ones are only referenced here. The class holds one
 * instance field, the date converter, which the constructor fills.
 */
public final class DeviceDataTable extends EntityInfo {
    /**
     * Primary-key column. primaryConditionClause builds its deviceId = value condition from this
     * descriptor, so exists, primaryKeyQuery, delete and the WHERE clause of update all depend on
     * it.
     */
    public static final ColumnProperty<String> deviceIdProp =
            new ColumnProperty<>(SesameData.class, "deviceId");

    /**
     * Stored as INTEGER. It is read with getInt and becomes 0 when the column is missing or NULL.
     */
    public static final ColumnProperty<Integer> permissionProp =
            new ColumnProperty<>(SesameData.class, "permission");

    private static ColumnProperty<String> ownerIdProp =
            new ColumnProperty<>(SesameData.class, "ownerId");

    private static ColumnProperty<String> accessIdProp =
            new ColumnProperty<>(SesameData.class, "accessId");

    private static ColumnProperty<String> devicePasswordProp =
            new ColumnProperty<>(SesameData.class, "devicePassword");

    private static ColumnProperty<String> deviceAdvPasswordProp =
            new ColumnProperty<>(SesameData.class, "deviceAdvPassword");

    private static ColumnProperty<String> encryptedDevicePasswordProp =
            new ColumnProperty<>(SesameData.class, "encryptedDevicePassword");

    /**
     * The name and type columns are TEXT. They read back as null when the column is absent from
     * the cursor.
     */
    public static final ColumnProperty<String> deviceNameProp =
            new ColumnProperty<>(SesameData.class, "deviceName");

    public static final ColumnProperty<String> deviceTypeProp =
            new ColumnProperty<>(SesameData.class, "deviceType");

    private static ColumnProperty<String> periodProp =
            new ColumnProperty<>(SesameData.class, "period");

    /**
     * Stored as INTEGER and bound with bindLong. A NULL or missing column reads back as 0L, so a
     * stored 0 and a missing value look the same once loaded.
     */
    public static final ColumnProperty<Long> timeStampProp =
            new ColumnProperty<>(SesameData.class, "timeStamp");

    private static ColumnProperty<Integer> lockStateProp =
            new ColumnProperty<>(SesameData.class, "lockState");

    /**
     * The lock and unlock angles are REAL columns that default to 0.0 on read.
     */
    private static ColumnProperty<Double> lockAngleProp =
            new ColumnProperty<>(SesameData.class, "lockAngle");

    private static ColumnProperty<Double> unlockAngleProp =
            new ColumnProperty<>(SesameData.class, "unlockAngle");

    private static ColumnProperty<Long> priorityProp =
            new ColumnProperty<>(SesameData.class, "priority");

    /**
     * TEXT column bound with bindStringOrNull, so a null gatewayId is stored as SQL NULL.
     */
    public static final ColumnProperty<String> gatewayIdProp =
            new ColumnProperty<>(SesameData.class, "gatewayId");

    private static ColumnProperty<String> gatewayCommonNameProp =
            new ColumnProperty<>(SesameData.class, "gatewayCommonName");

    /**
     * One of the boolean columns. All of them are INTEGER in the table and are written as 1 or 0.
     */
    private static ColumnProperty<Boolean> apiEnabledProp =
            new ColumnProperty<>(SesameData.class, "apiEnabled");

    private static ColumnProperty<Boolean> notificationProp =
            new ColumnProperty<>(SesameData.class, "notification");

    private static ColumnProperty<Double> batteryProp =
            new ColumnProperty<>(SesameData.class, "battery");

    private static ColumnProperty<Long> latestDiscoveredTimeProp =
            new ColumnProperty<>(SesameData.class, "latestDiscoveredTime");

    /**
     * Public boolean descriptor for the auto-unlock flag, stored as INTEGER 1 or 0.
     */
    public static final ColumnProperty<Boolean> autoUnlockEnabledProp =
            new ColumnProperty<>(SesameData.class, "autoUnlockEnabled");

    public static final ColumnProperty<Boolean> shouldPerformAutoUnlockProp =
            new ColumnProperty<>(SesameData.class, "shouldPerformAutoUnlock");

    private static ColumnProperty<Double> autoUnlockLocationLatitudeProp =
            new ColumnProperty<>(SesameData.class, "autoUnlockLocationLatitude");

    private static ColumnProperty<Double> autoUnlockLocationLongitudeProp =
            new ColumnProperty<>(SesameData.class, "autoUnlockLocationLongitude");

    private static ColumnProperty<Long> latestOutAndBackRegionTimestampProp =
            new ColumnProperty<>(SesameData.class, "latestOutAndBackRegionTimestamp");

    private static ColumnProperty<Integer> outRegionComboProp =
            new ColumnProperty<>(SesameData.class, "outRegionCombo");

    private static ColumnProperty<Boolean> didOutAndBackIntoRegionProp =
            new ColumnProperty<>(SesameData.class, "didOutAndBackIntoRegion");

    private static ColumnProperty<Boolean> didInRegionProp =
            new ColumnProperty<>(SesameData.class, "didInRegion");

    /**
     * This is the only column whose database type (Long) differs from its model type (Date). The
     * getter does not keep a converter of its own: each time it is asked, it looks up the adapter
     * that FlowManager holds for holderClass and reads that adapter's dateTypeConverter.
     */
    private static TypeConvertedProperty<Long, Date> dateLastReadVersionProp =
            new TypeConvertedProperty<>(SesameData.class, "dateLastReadVersion", new TypeConvertedProperty.TypeConverterGetter() {
                @Override
                public final TypeConverter getTypeConverter
                        (Class<?> holderClass) {
                    // The cast requires the adapter registered for holderClass to be a
                    // DeviceDataTable. Any other adapter type makes this line throw
                    // ClassCastException.
                    return ((DeviceDataTable) FlowManager.getInstanceAdapter(holderClass)).dateTypeConverter;
                }
            });

    private static ColumnProperty<String> versionProp =
            new ColumnProperty<>(SesameData.class, "version");

    /**
     * Public boolean descriptor for the Wi-Fi auto-connect flag, stored as INTEGER 1 or 0.
     */
    public static final ColumnProperty<Boolean> enableWiFiAutoConnectProp =
            new ColumnProperty<>(SesameData.class, "enableWiFiAutoConnect");

    private static ColumnProperty<Integer> apiVersionProp =
            new ColumnProperty<>(SesameData.class, "apiVersion");

    private static ColumnProperty<String> uuidProp =
            new ColumnProperty<>(SesameData.class, "uuid");

    /**
     * Last column of the table, bound in slot 35 by both the insert binder and the update binder.
     */
    private static ColumnProperty<Integer> userIdxProp =
            new ColumnProperty<>(SesameData.class, "userIdx");

    /**
     * Set once in the constructor and then only read, through the dateLastReadVersionProp getter.
     * The cast in the constructor requires the holder's converter for Date to be a
     * DateTypeConverter.
     */
    private final DateTypeConverter dateTypeConverter;

    static {
        // The array lists all 35 descriptors in the same order as the columns of
        // getCreateTableSql. For example, dateLastReadVersionProp is 30th here, just as its column
        // is 30th in the table.
        Property[] allProperties = {deviceIdProp, permissionProp, ownerIdProp, accessIdProp, devicePasswordProp,
                deviceAdvPasswordProp, encryptedDevicePasswordProp, deviceNameProp, deviceTypeProp, periodProp,
                timeStampProp, lockStateProp, lockAngleProp, unlockAngleProp, priorityProp, gatewayIdProp,
                gatewayCommonNameProp, apiEnabledProp, notificationProp, batteryProp, latestDiscoveredTimeProp,
                autoUnlockEnabledProp, shouldPerformAutoUnlockProp, autoUnlockLocationLatitudeProp,
                autoUnlockLocationLongitudeProp, latestOutAndBackRegionTimestampProp, outRegionComboProp,
                didOutAndBackIntoRegionProp, didInRegionProp, dateLastReadVersionProp, versionProp,
                enableWiFiAutoConnectProp, apiVersionProp, uuidProp, userIdxProp};
    }

    /**
     * Returns a new instance on each call, so two rows never share one model object.
     */
    @Override
    public final Object createEntity() {
        // This creates an empty model that readFromCursor then fills.
        return new SesameData();
    }

    /**
     * Casts the model to SesameData, so a model of any other type throws ClassCastException.
     * Strings go through bindStringOrNull, so null becomes SQL NULL, while primitive fields are
     * always bound. This means the only numeric column that can receive NULL from this path is
     * dateLastReadVersion.
     */
    @Override
    public final void bindToInsertStatement(SqlStatement paramSqlStatement, Object model) {
        SesameData sesameData = (SesameData) model;
        // The slot numbers follow the column order of getInsertSql, one slot per column from
        // deviceId at 1 to userIdx at 35. A column added or moved must be changed in the SQL, in
        // this method, in bindToUpdateStatement and in bindContentValues together.
        paramSqlStatement.bindStringOrNull(1, sesameData.deviceId);
        // Some columns are read through getters and others straight from public fields. Either way
        // the value goes into the slot named by the column's position.
        paramSqlStatement.bindLong(2, sesameData.getPermission());
        paramSqlStatement.bindStringOrNull(3, sesameData.ownerId);
        paramSqlStatement.bindStringOrNull(4, sesameData.accessId);
        paramSqlStatement.bindStringOrNull(5, sesameData.devicePassword);
        paramSqlStatement.bindStringOrNull(6, sesameData.deviceAdvPassword);
        paramSqlStatement.bindStringOrNull(7, sesameData.encryptedDevicePassword);
        paramSqlStatement.bindStringOrNull(8, sesameData.deviceName);
        paramSqlStatement.bindStringOrNull(9, sesameData.deviceType);
        paramSqlStatement.bindStringOrNull(10, sesameData.period);
        // timeStamp and priority are longs and are bound as they are. lockState is an int that
        // bindLong widens.
        paramSqlStatement.bindLong(11, sesameData.timeStamp);
        paramSqlStatement.bindLong(12, sesameData.lockState);
        paramSqlStatement.bindDouble(13, sesameData.lockAngle);
        paramSqlStatement.bindDouble(14, sesameData.unlockAngle);
        paramSqlStatement.bindLong(15, sesameData.priority);
        paramSqlStatement.bindStringOrNull(16, sesameData.gatewayId);
        paramSqlStatement.bindStringOrNull(17, sesameData.gatewayCommonName);
        // Booleans are stored as INTEGER 1 or 0 because SQLite has no boolean column type.
        // readFromCursor treats only the value 1 as true.
        paramSqlStatement.bindLong(18, sesameData.apiEnabled ? 1L : 0L);
        paramSqlStatement.bindLong(19, sesameData.notification ? 1L : 0L);
        // battery is a double and goes to a REAL column through bindDouble.
        paramSqlStatement.bindDouble(20, sesameData.getBattery());
        paramSqlStatement.bindLong(21, sesameData.getLatestDiscoveredTime());
        paramSqlStatement.bindLong(22, sesameData.isAutoUnlockEnabled() ? 1L : 0L);
        paramSqlStatement.bindLong(23, sesameData.isShouldPerformAutoUnlock() ? 1L : 0L);
        paramSqlStatement.bindDouble(24, sesameData.getAutoUnlockLocationLatitude());
        paramSqlStatement.bindDouble(25, sesameData.getAutoUnlockLocationLongitude());
        paramSqlStatement.bindLong(26, sesameData.getLatestOutAndBackRegionTimestamp());
        paramSqlStatement.bindLong(27, sesameData.getOutRegionCombo());
        paramSqlStatement.bindLong(28, sesameData.isDidOutAndBackIntoRegion() ? 1L : 0L);
        paramSqlStatement.bindLong(29, sesameData.isDidInRegion() ? 1L : 0L);
        // Turns the Date into epoch milliseconds, or null when there is no date. For example, a
        // Date at 1500 ms binds 1500 in slot 30, and a null Date binds NULL.
        Date date = sesameData.getDateLastReadVersion();
        Long l = null;
        if (date != null) {
            date = sesameData.getDateLastReadVersion();
            if (date != null) {
                l = date.getTime();
            }
        }
        // bindNumberOrNull is used so that a null date becomes SQL NULL rather than 0.
        // readFromCursor can then tell "no date" apart from the epoch.
        paramSqlStatement.bindNumberOrNull(30, l);
        paramSqlStatement.bindStringOrNull(31, sesameData.getVersion());
        paramSqlStatement.bindLong(32, sesameData.isEnableWiFiAutoConnect() ? 1L : 0L);
        paramSqlStatement.bindLong(33, sesameData.getApiVersion());
        paramSqlStatement.bindStringOrNull(34, sesameData.uuid);
        // userIdx fills slot 35, which is the last of the 35 placeholders in getInsertSql.
        paramSqlStatement.bindLong(35, sesameData.userIdx);
    }

    /**
     * Finds each column by name, not by position, so the cursor may hold the columns in any order
     * and may leave some out. A missing column (index -1) or a NULL value sets the field to its
     * default: null for strings and the date, 0 or 0.0 for numbers, false for booleans. A row from
     * a partial projection therefore resets unselected fields rather than keeping their earlier
     * values.
     */
    @Override
    public final void readFromCursor(CursorHolder cursorHolder, Object model) {
        SesameData sesameData = (SesameData) model;
        // A missing or NULL deviceId yields a model with a null key. Such a model's primary
        // condition compares against null.
        int columnIndex = cursorHolder.cursor.getColumnIndex("deviceId");
        sesameData.deviceId = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        // permission and the later setter-based fields go through SesameData setters, and the rest
        // are assigned to public fields. The defaults follow the same rule either way.
        columnIndex = cursorHolder.cursor.getColumnIndex("permission");
        sesameData.setPermission(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getInt(columnIndex) : 0);
        columnIndex = cursorHolder.cursor.getColumnIndex("ownerId");
        sesameData.ownerId = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("accessId");
        sesameData.accessId = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("devicePassword");
        sesameData.devicePassword = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("deviceAdvPassword");
        sesameData.deviceAdvPassword = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("encryptedDevicePassword");
        sesameData.encryptedDevicePassword = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("deviceName");
        sesameData.deviceName = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("deviceType");
        sesameData.deviceType = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("period");
        sesameData.period = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("timeStamp");
        sesameData.timeStamp = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getLong(columnIndex) : 0L;
        columnIndex = cursorHolder.cursor.getColumnIndex("lockState");
        sesameData.lockState = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getInt(columnIndex) : 0;
        columnIndex = cursorHolder.cursor.getColumnIndex("lockAngle");
        sesameData.lockAngle = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getDouble(columnIndex) : 0.0D;
        columnIndex = cursorHolder.cursor.getColumnIndex("unlockAngle");
        sesameData.unlockAngle = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getDouble(columnIndex) : 0.0D;
        columnIndex = cursorHolder.cursor.getColumnIndex("priority");
        sesameData.priority = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getLong(columnIndex) : 0L;
        columnIndex = cursorHolder.cursor.getColumnIndex("gatewayId");
        sesameData.gatewayId = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        columnIndex = cursorHolder.cursor.getColumnIndex("gatewayCommonName");
        sesameData.gatewayCommonName = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        // Boolean columns are checked through cursorHolder's own getColumnIndex and isNull, and
        // the value is read from the wrapped cursor. Missing, NULL and 0 all give false, so after
        // a read a NULL value cannot be told apart from a stored false.
        if ((columnIndex = cursorHolder.getColumnIndex("apiEnabled")) != -1 && !cursorHolder.isNull(columnIndex)) {
            sesameData.apiEnabled = cursorHolder.cursor.getInt(columnIndex) == 1;
        } else {
            sesameData.apiEnabled = false;
        }
        if ((columnIndex = cursorHolder.getColumnIndex("notification")) != -1 && !cursorHolder.isNull(columnIndex)) {
            sesameData.notification = cursorHolder.cursor.getInt(columnIndex) == 1;
        } else {
            sesameData.notification = false;
        }
        // battery becomes 0.0 when the column is absent, just like the other REAL columns.
        columnIndex = cursorHolder.cursor.getColumnIndex("battery");
        sesameData.setBattery(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getDouble(columnIndex) : 0.0D);
        // A missing latestDiscoveredTime becomes 0L, the same value as a time stored as epoch
        // zero.
        columnIndex = cursorHolder.cursor.getColumnIndex("latestDiscoveredTime");
        sesameData.setLatestDiscoveredTime(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getLong(columnIndex) : 0L);
        if ((columnIndex = cursorHolder.getColumnIndex("autoUnlockEnabled")) != -1 && !cursorHolder.isNull(columnIndex)) {
            sesameData.setAutoUnlockEnabled(cursorHolder.cursor.getInt(columnIndex) == 1);
        } else {
            sesameData.setAutoUnlockEnabled(false);
        }
        if ((columnIndex = cursorHolder.getColumnIndex("shouldPerformAutoUnlock")) != -1 && !cursorHolder.isNull(columnIndex)) {
            sesameData.setShouldPerformAutoUnlock(cursorHolder.cursor.getInt(columnIndex) == 1);
        } else {
            sesameData.setShouldPerformAutoUnlock(false);
        }
        // When absent, the latitude and longitude both default to 0.0, which is itself a valid
        // coordinate pair.
        columnIndex = cursorHolder.cursor.getColumnIndex("autoUnlockLocationLatitude");
        sesameData.setAutoUnlockLocationLatitude(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getDouble(columnIndex) : 0.0D);
        columnIndex = cursorHolder.cursor.getColumnIndex("autoUnlockLocationLongitude");
        sesameData.setAutoUnlockLocationLongitude(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getDouble(columnIndex) : 0.0D);
        columnIndex = cursorHolder.cursor.getColumnIndex("latestOutAndBackRegionTimestamp");
        sesameData.setLatestOutAndBackRegionTimestamp(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getLong(columnIndex) : 0L);
        // An INTEGER counter column that reads as 0 when it is missing or NULL.
        columnIndex = cursorHolder.cursor.getColumnIndex("outRegionCombo");
        sesameData.setOutRegionCombo(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getInt(columnIndex) : 0);
        if ((columnIndex = cursorHolder.getColumnIndex("didOutAndBackIntoRegion")) != -1 && !cursorHolder.isNull(columnIndex)) {
            sesameData.setDidOutAndBackIntoRegion(cursorHolder.cursor.getInt(columnIndex) == 1);
        } else {
            sesameData.setDidOutAndBackIntoRegion(false);
        }
        if ((columnIndex = cursorHolder.getColumnIndex("didInRegion")) != -1 && !cursorHolder.isNull(columnIndex)) {
            sesameData.setDidInRegion(cursorHolder.cursor.getInt(columnIndex) == 1);
        } else {
            sesameData.setDidInRegion(false);
        }
        // Only this numeric column reads back as null when missing or NULL; the others fall back
        // to zero. A stored 1500 becomes new Date(1500), which reverses the milliseconds written
        // by the binders.
        if ((columnIndex = cursorHolder.getColumnIndex("dateLastReadVersion")) != -1 && !cursorHolder.isNull(columnIndex)) {
            // The result is held as a Number and checked for null before the Date is built, so a
            // null from getLong gives a null date instead of a NullPointerException.
            Number number = cursorHolder.getLong(columnIndex);
            sesameData.setDateLastReadVersion(number == null ? null : new Date(number.longValue()));
        } else {
            sesameData.setDateLastReadVersion(null);
        }
        // version goes through setVersion. It reads as null when it is missing or NULL.
        columnIndex = cursorHolder.cursor.getColumnIndex("version");
        sesameData.setVersion(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null);
        if ((columnIndex = cursorHolder.getColumnIndex("enableWiFiAutoConnect")) != -1 && !cursorHolder.isNull(columnIndex)) {
            sesameData.setEnableWiFiAutoConnect(cursorHolder.cursor.getInt(columnIndex) == 1);
        } else {
            sesameData.setEnableWiFiAutoConnect(false);
        }
        // apiVersion defaults to 0 when it is missing or NULL.
        columnIndex = cursorHolder.cursor.getColumnIndex("apiVersion");
        sesameData.setApiVersion(columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getInt(columnIndex) : 0);
        columnIndex = cursorHolder.cursor.getColumnIndex("uuid");
        sesameData.uuid = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getString(columnIndex) : null;
        // userIdx is the last column read. It defaults to 0 when it is missing or NULL.
        columnIndex = cursorHolder.cursor.getColumnIndex("userIdx");
        sesameData.userIdx = columnIndex != -1 && !cursorHolder.cursor.isNull(columnIndex)
                ? cursorHolder.cursor.getInt(columnIndex) : 0;
    }

    /**
     * Binds only deviceId, into the single placeholder of getDeleteSql. A null deviceId binds
     * NULL, and in SQL `deviceId`=NULL is never true, so no row is deleted.
     */
    @Override
    public final void bindToDeleteStatement(SqlStatement paramSqlStatement, Object paramModel) {
        paramSqlStatement.bindStringOrNull(1, ((SesameData) paramModel).deviceId);
    }

    @Override
    public final void bindToUpdateStatement(SqlStatement paramSqlStatement, Object paramModel) {
        // The slots follow the SET list of getUpdateSql in the same order as the insert
        // binding. The deviceId in the WHERE clause comes after the 35 SET values.
        SesameData sesameData = (SesameData) paramModel;
        // Slot 1 sets deviceId from the same field that slot 36 uses in the WHERE clause. An
        // update therefore finds the row by its current key and writes that same key back, so this
        // path never changes a row's deviceId.
        paramSqlStatement.bindStringOrNull(1, sesameData.deviceId);
        paramSqlStatement.bindLong(2, sesameData.getPermission());
        paramSqlStatement.bindStringOrNull(3, sesameData.ownerId);
        paramSqlStatement.bindStringOrNull(4, sesameData.accessId);
        paramSqlStatement.bindStringOrNull(5, sesameData.devicePassword);
        paramSqlStatement.bindStringOrNull(6, sesameData.deviceAdvPassword);
        paramSqlStatement.bindStringOrNull(7, sesameData.encryptedDevicePassword);
        paramSqlStatement.bindStringOrNull(8, sesameData.deviceName);
        paramSqlStatement.bindStringOrNull(9, sesameData.deviceType);
        paramSqlStatement.bindStringOrNull(10, sesameData.period);
        paramSqlStatement.bindLong(11, sesameData.timeStamp);
        paramSqlStatement.bindLong(12, sesameData.lockState);
        paramSqlStatement.bindDouble(13, sesameData.lockAngle);
        paramSqlStatement.bindDouble(14, sesameData.unlockAngle);
        paramSqlStatement.bindLong(15, sesameData.priority);
        paramSqlStatement.bindStringOrNull(16, sesameData.gatewayId);
        paramSqlStatement.bindStringOrNull(17, sesameData.gatewayCommonName);
        paramSqlStatement.bindLong(18, sesameData.apiEnabled ? 1L : 0L);
        paramSqlStatement.bindLong(19, sesameData.notification ? 1L : 0L);
        paramSqlStatement.bindDouble(20, sesameData.getBattery());
        paramSqlStatement.bindLong(21, sesameData.getLatestDiscoveredTime());
        paramSqlStatement.bindLong(22, sesameData.isAutoUnlockEnabled() ? 1L : 0L);
        paramSqlStatement.bindLong(23, sesameData.isShouldPerformAutoUnlock() ? 1L : 0L);
        paramSqlStatement.bindDouble(24, sesameData.getAutoUnlockLocationLatitude());
        paramSqlStatement.bindDouble(25, sesameData.getAutoUnlockLocationLongitude());
        paramSqlStatement.bindLong(26, sesameData.getLatestOutAndBackRegionTimestamp());
        paramSqlStatement.bindLong(27, sesameData.getOutRegionCombo());
        paramSqlStatement.bindLong(28, sesameData.isDidOutAndBackIntoRegion() ? 1L : 0L);
        paramSqlStatement.bindLong(29, sesameData.isDidInRegion() ? 1L : 0L);
        // Uses the same date-to-milliseconds rule as the insert binder, so an update with a null
        // date clears the column to NULL.
        Date date = sesameData.getDateLastReadVersion();
        Long l = null;
        if (date != null) {
            date = sesameData.getDateLastReadVersion();
            if (date != null) {
                l = date.getTime();
            }
        }
        paramSqlStatement.bindNumberOrNull(30, l);
        paramSqlStatement.bindStringOrNull(31, sesameData.getVersion());
        paramSqlStatement.bindLong(32, sesameData.isEnableWiFiAutoConnect() ? 1L : 0L);
        paramSqlStatement.bindLong(33, sesameData.getApiVersion());
        paramSqlStatement.bindStringOrNull(34, sesameData.uuid);
        paramSqlStatement.bindLong(35, sesameData.userIdx);
        // Slot 36 is the 36th placeholder in getUpdateSql and the only one in its WHERE clause.
        paramSqlStatement.bindStringOrNull(36, sesameData.deviceId);
    }

    /**
     * Counts the rows whose deviceId equals the model's key and returns true when the count is
     * above zero. Only the key matters; the model's other fields are not compared. paramQueryState
     * is passed straight to count.
     */
    @Override
    public final boolean exists(Object paramModel, QueryState paramQueryState) {
        SesameData sesameData = (SesameData) paramModel;
        // An empty property list, because only a row count is needed.
        Property[] arrayOfProperty = new Property[0];
        SelectQuery queryConfig = new SelectQuery(arrayOfProperty);
        EntityQuery<SesameData> entityQuery = new EntityQuery<>(queryConfig, SesameData.class);
        QueryCondition[] arrayOfQueryCondition = new QueryCondition[1];
        // Reuses the same key condition that primaryKeyQuery returns, so both agree on which row a
        // model maps to.
        QueryCondition queryCondition = primaryConditionClause(sesameData);
        arrayOfQueryCondition[0] = queryCondition;
        QueryExecutor<SesameData> queryExecutor = new QueryExecutor<>(entityQuery, arrayOfQueryCondition);
        // For example, a count of 1 returns true and a count of 0 returns false.
        if (queryExecutor.count(paramQueryState) > 0L) {
            return true;
        }
        return false;
    }

    /**
     * Returns a fresh WhereClause built from the model's deviceId on each call.
     */
    @Override
    public final WhereClause primaryKeyQuery(Object object) {
        return primaryConditionClause((SesameData) object);
    }

    /**
     * Writes the same 35 columns as the insert binder, keyed by backquoted column names. Booleans
     * become Integer 1 or 0, numbers are boxed, and null strings or a null date are stored as null
     * values. This method has no slot order, but its column names must match the table.
     */
    @Override
    public final void bindContentValues(ContentValues contentValues, Object model) {
        SesameData sesameData = (SesameData) model;
        contentValues.put("`deviceId`", sesameData.deviceId);
        contentValues.put("`permission`", Integer.valueOf(sesameData.getPermission()));
        contentValues.put("`ownerId`", sesameData.ownerId);
        contentValues.put("`accessId`", sesameData.accessId);
        contentValues.put("`devicePassword`", sesameData.devicePassword);
        contentValues.put("`deviceAdvPassword`", sesameData.deviceAdvPassword);
        contentValues.put("`encryptedDevicePassword`", sesameData.encryptedDevicePassword);
        contentValues.put("`deviceName`", sesameData.deviceName);
        contentValues.put("`deviceType`", sesameData.deviceType);
        contentValues.put("`period`", sesameData.period);
        contentValues.put("`timeStamp`", Long.valueOf(sesameData.timeStamp));
        contentValues.put("`lockState`", Integer.valueOf(sesameData.lockState));
        contentValues.put("`lockAngle`", Double.valueOf(sesameData.lockAngle));
        contentValues.put("`unlockAngle`", Double.valueOf(sesameData.unlockAngle));
        contentValues.put("`priority`", Long.valueOf(sesameData.priority));
        contentValues.put("`gatewayId`", sesameData.gatewayId);
        contentValues.put("`gatewayCommonName`", sesameData.gatewayCommonName);
        // Uses Integer 1 or 0, matching the INTEGER type of the boolean columns and the == 1 test
        // in readFromCursor.
        contentValues.put("`apiEnabled`", Integer.valueOf(sesameData.apiEnabled ? 1 : 0));
        contentValues.put("`notification`", Integer.valueOf(sesameData.notification ? 1 : 0));
        contentValues.put("`battery`", Double.valueOf(sesameData.getBattery()));
        contentValues.put("`latestDiscoveredTime`", Long.valueOf(sesameData.getLatestDiscoveredTime()));
        contentValues.put("`autoUnlockEnabled`", Integer.valueOf(sesameData.isAutoUnlockEnabled() ? 1 : 0));
        contentValues.put("`shouldPerformAutoUnlock`", Integer.valueOf(sesameData.isShouldPerformAutoUnlock() ? 1 : 0));
        contentValues.put("`autoUnlockLocationLatitude`", Double.valueOf(sesameData.getAutoUnlockLocationLatitude()));
        contentValues.put("`autoUnlockLocationLongitude`", Double.valueOf(sesameData.getAutoUnlockLocationLongitude()));
        contentValues.put("`latestOutAndBackRegionTimestamp`", Long.valueOf(sesameData.getLatestOutAndBackRegionTimestamp()));
        contentValues.put("`outRegionCombo`", Integer.valueOf(sesameData.getOutRegionCombo()));
        contentValues.put("`didOutAndBackIntoRegion`", Integer.valueOf(sesameData.isDidOutAndBackIntoRegion() ? 1 : 0));
        contentValues.put("`didInRegion`", Integer.valueOf(sesameData.isDidInRegion() ? 1 : 0));
        // The same Date-to-epoch-milliseconds conversion as the statement binders. A null date
        // stores a null value under `dateLastReadVersion`.
        Date date = sesameData.getDateLastReadVersion();
        Long l = null;
        if (date != null) {
            date = sesameData.getDateLastReadVersion();
            if (date != null) {
                l = date.getTime();
            }
        }
        contentValues.put("`dateLastReadVersion`", l);
        contentValues.put("`version`", sesameData.getVersion());
        contentValues.put("`enableWiFiAutoConnect`", Integer.valueOf(sesameData.isEnableWiFiAutoConnect() ? 1 : 0));
        contentValues.put("`apiVersion`", Integer.valueOf(sesameData.getApiVersion()));
        contentValues.put("`uuid`", sesameData.uuid);
        contentValues.put("`userIdx`", Integer.valueOf(sesameData.userIdx));
    }

    /**
     * The model class this adapter builds in createEntity and casts to in every binder.
     */
    @Override
    public final Class<SesameData> getEntityClass() {
        return SesameData.class;
    }

    /**
     * The table name in backquotes, the same form used in each SQL string below.
     */
    @Override
    public final String getTableName() {
        return "`DeviceData`";
    }

    /**
     * Thirty-five columns and 35 placeholders, in the slot order of bindToInsertStatement.
     */
    @Override
    public final String getInsertSql() {
        return "INSERT INTO `DeviceData`(`deviceId`,`permission`,`ownerId`,`accessId`,`devicePassword`,`deviceAdvPassword`,`encryptedDevicePassword`,`deviceName`,`deviceType`,`period`,`timeStamp`,`lockState`,`lockAngle`,`unlockAngle`,`priority`,`gatewayId`,`gatewayCommonName`,`apiEnabled`,`notification`,`battery`,`latestDiscoveredTime`,`autoUnlockEnabled`,`shouldPerformAutoUnlock`,`autoUnlockLocationLatitude`,`autoUnlockLocationLongitude`,`latestOutAndBackRegionTimestamp`,`outRegionCombo`,`didOutAndBackIntoRegion`,`didInRegion`,`dateLastReadVersion`,`version`,`enableWiFiAutoConnect`,`apiVersion`,`uuid`,`userIdx`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Thirty-six placeholders: 35 in the SET list followed by one for the deviceId in the WHERE
     * clause, matching bindToUpdateStatement.
     */
    @Override
    public final String getUpdateSql() {
        return "UPDATE `DeviceData` SET `deviceId`=?,`permission`=?,`ownerId`=?,`accessId`=?,`devicePassword`=?,`deviceAdvPassword`=?,`encryptedDevicePassword`=?,`deviceName`=?,`deviceType`=?,`period`=?,`timeStamp`=?,`lockState`=?,`lockAngle`=?,`unlockAngle`=?,`priority`=?,`gatewayId`=?,`gatewayCommonName`=?,`apiEnabled`=?,`notification`=?,`battery`=?,`latestDiscoveredTime`=?,`autoUnlockEnabled`=?,`shouldPerformAutoUnlock`=?,`autoUnlockLocationLatitude`=?,`autoUnlockLocationLongitude`=?,`latestOutAndBackRegionTimestamp`=?,`outRegionCombo`=?,`didOutAndBackIntoRegion`=?,`didInRegion`=?,`dateLastReadVersion`=?,`version`=?,`enableWiFiAutoConnect`=?,`apiVersion`=?,`uuid`=?,`userIdx`=? WHERE `deviceId`=?";
    }

    /**
     * A single placeholder, filled by bindToDeleteStatement with the model's deviceId.
     */
    @Override
    public final String getDeleteSql() {
        return "DELETE FROM `DeviceData` WHERE `deviceId`=?";
    }

    /**
     * IF NOT EXISTS makes a second call on an existing table do nothing, so an existing table
     * keeps its old columns. Strings map to TEXT; ints, longs, booleans and the date map to
     * INTEGER; doubles map to REAL. deviceId is the PRIMARY KEY, and no NOT NULL is declared on
     * it.
     */
    @Override
    public final String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS `DeviceData`(`deviceId` TEXT, `permission` INTEGER, `ownerId` TEXT, `accessId` TEXT, `devicePassword` TEXT, `deviceAdvPassword` TEXT, `encryptedDevicePassword` TEXT, `deviceName` TEXT, `deviceType` TEXT, `period` TEXT, `timeStamp` INTEGER, `lockState` INTEGER, `lockAngle` REAL, `unlockAngle` REAL, `priority` INTEGER, `gatewayId` TEXT, `gatewayCommonName` TEXT, `apiEnabled` INTEGER, `notification` INTEGER, `battery` REAL, `latestDiscoveredTime` INTEGER, `autoUnlockEnabled` INTEGER, `shouldPerformAutoUnlock` INTEGER, `autoUnlockLocationLatitude` REAL, `autoUnlockLocationLongitude` REAL, `latestOutAndBackRegionTimestamp` INTEGER, `outRegionCombo` INTEGER, `didOutAndBackIntoRegion` INTEGER, `didInRegion` INTEGER, `dateLastReadVersion` INTEGER, `version` TEXT, `enableWiFiAutoConnect` INTEGER, `apiVersion` INTEGER, `uuid` TEXT, `userIdx` INTEGER, PRIMARY KEY(`deviceId`))";
    }

    /**
     * Starts from an empty WhereClause and adds deviceId = the model's key. The condition is
     * added, with the separator set to AND and the clause marked changed, only when equalTo
     * returns a non-null condition. Otherwise the clause is returned with no conditions. This is
     * the shared key filter for exists and primaryKeyQuery.
     */
    private static WhereClause primaryConditionClause(SesameData sesameData) {
        WhereClause whereClause = WhereClause.create();
        ColumnProperty<String> columnProperty = deviceIdProp;
        String deviceId = sesameData.deviceId;
        ValueCondition<String> valueCondition = columnProperty.equalTo(deviceId);
        if (valueCondition != null) {
            whereClause.setSeparator("AND");
            whereClause.conditions.add(valueCondition);
            whereClause.changed = true;
        }
        return whereClause;
    }

    /**
     * The converter must be set here before the dateLastReadVersionProp getter asks for it,
     * because that getter reads this instance's dateTypeConverter. The Database goes to
     * EntityInfo.
     */
    public DeviceDataTable(DatabaseHolder paramDatabaseHolder, Database paramDatabase) {
        super(paramDatabase);
        this.dateTypeConverter = (DateTypeConverter) paramDatabaseHolder.getTypeConverterForClass(Date.class);
    }
}
