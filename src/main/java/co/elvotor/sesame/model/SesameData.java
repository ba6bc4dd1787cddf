/*
 * Stores one lock device record and provides static queries that read, create and delete such
 * records in the device table. Each static reader builds a select from an empty Property array and
 * wraps it for SesameData. It then filters on permission, gateway or auto unlock columns, adds
 * order clauses and returns one row or a list. The permission field is the main filter: most list
 * queries drop PERMISSION_NONE rows, and the gateway lists also drop PERMISSION_GUEST.
 * getSesameData creates and saves a PERMISSION_NONE row when a lookup finds nothing, and
 * removeSesameData goes through it. Nested migration classes add the table's later columns and
 * build the conditions for defaulting deviceType.
 */
package co.elvotor.sesame.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.sesame.ColumnType;
import app.sesame.DeleteQuery;
import app.sesame.DeviceDataTable;
import app.sesame.BaseEntity;
import app.sesame.EntityQuery;
import app.sesame.QueryExecutor;
import app.sesame.TableMigration;
import app.sesame.OrderClause;
import app.sesame.Property;
import app.sesame.QueryCondition;
import app.sesame.SelectQuery;
import app.sesame.SetClause;
import app.sesame.Statement;
import app.sesame.UpdateMigration;
import app.sesame.UpdateQuery;
import app.sesame.ValueCondition;
import app.sesame.WhereClause;

/**
 * One instance is one stored row; instance methods work on loaded values, and only getDeviceType
 * and the static methods touch storage.
 */
public class SesameData extends BaseEntity {

    /**
     * Fallback model: getDeviceType writes it into a record whose type is null, empty or the text
     * "null", and isDeviceSupport accepts it.
     */
    public static final String DEVICE_MODEL_V1 = "sesame_1";
    public static final String DEVICE_MODEL_V2 = "sesame_2";
    /**
     * Permission codes held in the permission column. PERMISSION_NONE keeps a row in the table but
     * hides it from most list queries, as with the row getSesameData creates for an unknown id.
     */
    public static final int PERMISSION_NONE = -1;
    public static final int PERMISSION_OWNER = 0;
    public static final int PERMISSION_MANAGER = 1;
    public static final int PERMISSION_GUEST = 2;

    /**
     * Public fields can be assigned directly, which skips setGatewayId's colon stripping and
     * lowercasing and the null-to-empty fallback of the getters. Lookups lowercase the id they
     * search for, so a deviceId stored with capitals would not be found by getSesameData.
     */
    public String deviceId;
    /**
     * Expected to hold one of the four PERMISSION_ codes; toString prints PERMISSION UNKNOWN for
     * any other value, and enableGateway treats only 0 and 1 as gateway-capable.
     */
    private int permission;

    public String ownerId;
    public String accessId;
    public String uuid;
    public String devicePassword;
    public String encryptedDevicePassword;
    public String deviceAdvPassword;

    public String deviceName;
    public String deviceType;

    /**
     * isLocked treats only 3 as locked; setLocked writes 3 or 6.
     */
    public int lockState;
    public double lockAngle;
    public double unlockAngle;
    public String period;


    /**
     * timeStamp is the first order clause in the timestamp-sorted queries, so it decides which
     * record getLastUsedSesameData returns.
     */
    public long timeStamp;
    public long priority;

    /**
     * Through setGatewayId this is never null and is colon-free lowercase. The literal text "null"
     * is treated as no gateway by enableGateway and by the gateway list queries.
     */
    public String gatewayId;
    public String gatewayCommonName;
    public boolean apiEnabled;
    public boolean notification;

    /**
     * Auto unlock and discovery state, stored in the columns added by DeviceStateColumnsMigration.
     */
    private double battery;
    private long latestDiscoveredTime;
    private boolean autoUnlockEnabled;
    private boolean shouldPerformAutoUnlock;
    private double autoUnlockLocationLatitude;
    private double autoUnlockLocationLongitude;

    /**
     * These region-tracking values are reset together with the auto unlock flags by
     * disableAutoUnlock.
     */
    private long latestOutAndBackRegionTimestamp;
    private int outRegionCombo;
    private boolean didOutAndBackIntoRegion;
    private boolean didInRegion;

    /**
     * Kept in an INTEGER column per DeviceStateColumnsMigration.
     */
    private Date dateLastReadVersion;
    private String version;
    private boolean enableWiFiAutoConnect;
    public int userIdx;
    /**
     * Read only by isApiEnabledSupport here; an unset value is 0, which that check treats like
     * version 1.
     */
    private int apiVersion;

    public double getLockAngle() {
        return lockAngle;
    }

    public void setLockAngle(double lockAngle) {
        this.lockAngle = lockAngle;
    }

    public double getUnlockAngle() {
        return unlockAngle;
    }

    public void setUnlockAngle(double unlockAngle) {
        this.unlockAngle = unlockAngle;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public void setEncryptedDevicePassword(String encryptedDevicePassword) {
        this.encryptedDevicePassword = encryptedDevicePassword;
    }

    public void setDeviceAdvPassword(String deviceAdvPassword) {
        this.deviceAdvPassword = deviceAdvPassword;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public void setGatewayId(String gatewayId) {
        // Normalises the id before storing it: null becomes "", and "AA:BB:CC:DD" becomes
        // "aabbccdd". getSesameDataListByGatewayId only lowercases its argument, so ids passed
        // there must already be without colons to match what this setter stored.
        this.gatewayId = gatewayId == null ? "" : gatewayId.replace(":", "").toLowerCase();
    }

    public void setGatewayCommonName(String gatewayCommonName) {
        // null is stored as "", and getGatewayCommonName then shows "--" for it.
        this.gatewayCommonName = gatewayCommonName == null ? "" : gatewayCommonName;
    }

    public String getDeviceId() {
        // Returns "" instead of null, so getSesameDataIdList and other callers never receive a
        // null id.
        return deviceId == null ? "" : deviceId;
    }

    public String getOwnerId() {
        return ownerId == null ? "" : ownerId;
    }

    public String getAccessId() {
        return accessId == null ? "" : accessId;
    }

    public String getDevicePassword() {
        return devicePassword == null ? "" : devicePassword;
    }

    public String getEncryptedDevicePassword() {
        return encryptedDevicePassword == null ? "" : encryptedDevicePassword;
    }

    public String getDeviceAdvPassword() {
        return deviceAdvPassword == null ? "" : deviceAdvPassword;
    }

    public String getDeviceName() {
        return deviceName == null ? "" : deviceName;
    }

    public String getDeviceType() {
        // This getter can write: a missing type is replaced with sesame_1 and save() persists it.
        // Once stored, later calls return sesame_1 without saving. Example: a row read with
        // deviceType "null" comes back as "sesame_1", and that value is saved.
        if (deviceType == null || deviceType.isEmpty() || deviceType.equals("null")) {
            deviceType = DEVICE_MODEL_V1;
            save();
        }
        return deviceType;
    }

    public String getPeriod() {
        return period == null ? "" : period;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getPriority() {
        return priority;
    }

    public boolean enableGateway() {
        // Checks in memory the same test the gateway list queries apply in storage. Example:
        // gatewayId "aabbcc" with permission 1 gives true; the same id with permission 2 or -1
        // gives false; the text "null" gives false at any permission.
        return gatewayId != null && !gatewayId.isEmpty() && !gatewayId.equals("null")&& (permission == PERMISSION_OWNER || permission == PERMISSION_MANAGER);
    }

    public String getGatewayId() {
        return gatewayId == null ? "" : gatewayId;
    }

    public String getGatewayCommonName() {
        // Both null and empty map to "--".
        return gatewayCommonName == null || gatewayCommonName.isEmpty() ? "--" : gatewayCommonName;
    }

    public boolean isApiEnabled() {
        return apiEnabled;
    }

    public void setApiEnabled(boolean apiEnabled) {
        this.apiEnabled = apiEnabled;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }


    public int getLockState() {
        return lockState;
    }

    public double getBattery() {
        return battery;
    }

    public void setBattery(double battery) {
        this.battery = battery;
    }

    public long getLatestDiscoveredTime() {
        return latestDiscoveredTime;
    }

    public void setLatestDiscoveredTime(long latestDiscoveredTime) {
        this.latestDiscoveredTime = latestDiscoveredTime;
    }

    public boolean isAutoUnlockEnabled() {
        return autoUnlockEnabled;
    }

    public void setAutoUnlockEnabled(boolean autoUnlockEnabled) {
        this.autoUnlockEnabled = autoUnlockEnabled;
    }

    public boolean isShouldPerformAutoUnlock() {
        return shouldPerformAutoUnlock;
    }

    public void setShouldPerformAutoUnlock(boolean shouldPerformAutoUnlock) {
        this.shouldPerformAutoUnlock = shouldPerformAutoUnlock;
    }

    public double getAutoUnlockLocationLatitude() {
        return autoUnlockLocationLatitude;
    }

    public void setAutoUnlockLocationLatitude(double autoUnlockLocationLatitude) {
        this.autoUnlockLocationLatitude = autoUnlockLocationLatitude;
    }

    public double getAutoUnlockLocationLongitude() {
        return autoUnlockLocationLongitude;
    }

    public void setAutoUnlockLocationLongitude(double autoUnlockLocationLongitude) {
        this.autoUnlockLocationLongitude = autoUnlockLocationLongitude;
    }

    public long getLatestOutAndBackRegionTimestamp() {
        return latestOutAndBackRegionTimestamp;
    }

    public void setLatestOutAndBackRegionTimestamp(long latestOutAndBackRegionTimestamp) {
        this.latestOutAndBackRegionTimestamp = latestOutAndBackRegionTimestamp;
    }

    public int getOutRegionCombo() {
        return outRegionCombo;
    }

    public void setOutRegionCombo(int outRegionCombo) {
        this.outRegionCombo = outRegionCombo;
    }

    public boolean isDidOutAndBackIntoRegion() {
        return didOutAndBackIntoRegion;
    }

    public void setDidOutAndBackIntoRegion(boolean didOutAndBackIntoRegion) {
        this.didOutAndBackIntoRegion = didOutAndBackIntoRegion;
    }

    public boolean isDidInRegion() {
        return didInRegion;
    }

    public void setDidInRegion(boolean didInRegion) {
        this.didInRegion = didInRegion;
    }


    public Date getDateLastReadVersion() {
        return dateLastReadVersion;
    }

    public void setDateLastReadVersion(Date dateLastReadVersion) {
        this.dateLastReadVersion = dateLastReadVersion;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setEnableWiFiAutoConnect(boolean enableWiFiAutoConnect) {
        this.enableWiFiAutoConnect = enableWiFiAutoConnect;
    }

    public boolean isEnableWiFiAutoConnect() {
        return enableWiFiAutoConnect;
    }

    public void setLocked(boolean locked) {
        // true stores 3 and false stores 6. isLocked compares with 3 only, so 6 or any other state
        // code reads as not locked.
        lockState = locked ? 3 : 6;
    }

    public boolean isLocked() {
        return lockState == 3;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getUUID() {
        return uuid == null ? "" : uuid;
    }

    public int getUserIdx() {
        return userIdx;
    }

    public void setUserIdx(int userIdx) {
        this.userIdx = userIdx;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public boolean isApiEnabledSupport() {
        // Example: apiEnabled false gives true at any version. apiEnabled true with apiVersion 0
        // or 1 gives true, and with apiVersion 2 gives false.
        return !apiEnabled || apiVersion <= 1;
    }

    public boolean isDeviceSupport() {
        // Reads the field directly and never saves. Unlike getDeviceType, the text "null" returns
        // false here, while null or empty returns true.
        return deviceType == null || deviceType.isEmpty() || deviceType.equals(DEVICE_MODEL_V1);
    }


    /**
     * Picks a single record from the rows whose permission is not NONE, using the timeStamp clause
     * first and deviceName second.
     */
    public static SesameData getLastUsedSesameData() {
        // Same first steps as the other readers: an empty Property array goes into the select, and
        // the initial conditions array passed to QueryExecutor becomes its first condition group.
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.permissionProp.notEqualTo(PERMISSION_NONE)};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        // The timeStamp and deviceName clauses are added in this sequence and with these flags in
        // every timestamp-sorted query. Changing them in one place makes that method order rows
        // differently from the rest.
        query.orderByList.add(new OrderClause(DeviceDataTable.timeStampProp.getNameAlias(), false));
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return (SesameData) query.querySingle();
    }

    /**
     * A row passes when gatewayId is neither "" nor "null" and permission is neither NONE nor
     * GUEST. This matches enableGateway for one loaded record, so the two need to change together.
     */
    public static List<SesameData> getEnableGatewaySesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.gatewayIdProp.notEqualTo("")};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        // each further condition is joined to the where group with AND
        ValueCondition<String> gatewayCondition = DeviceDataTable.gatewayIdProp.notEqualTo("null");
        WhereClause where = query.conditionGroup;
        if (gatewayCondition != null) {
            where.setSeparator("AND");
            where.conditions.add(gatewayCondition);
            where.changed = true;
        }
        // NONE and GUEST are excluded by two separate notEqualTo conditions, which leaves OWNER
        // and MANAGER rows and any other code.
        ValueCondition<Integer> noneCondition = DeviceDataTable.permissionProp.notEqualTo(PERMISSION_NONE);
        WhereClause where1 = query.conditionGroup;
        if (noneCondition != null) {
            where1.setSeparator("AND");
            where1.conditions.add(noneCondition);
            where1.changed = true;
        }
        ValueCondition<Integer> guestCondition = DeviceDataTable.permissionProp.notEqualTo(PERMISSION_GUEST);
        WhereClause where2 = query.conditionGroup;
        if (guestCondition != null) {
            where2.setSeparator("AND");
            where2.conditions.add(guestCondition);
            where2.changed = true;
        }
        query.orderByList.add(new OrderClause(DeviceDataTable.timeStampProp.getNameAlias(), false));
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * Applies the same filter as getEnableGatewaySesameDataList and also requires
     * enableWiFiAutoConnect TRUE. A change to the gateway filter has to be made in both methods.
     */
    public static List<SesameData> getEnableGatewayAutoConnectSesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.gatewayIdProp.notEqualTo("")};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        ValueCondition<String> gatewayCondition = DeviceDataTable.gatewayIdProp.notEqualTo("null");
        WhereClause where = query.conditionGroup;
        if (gatewayCondition != null) {
            where.setSeparator("AND");
            where.conditions.add(gatewayCondition);
            where.changed = true;
        }
        ValueCondition<Integer> noneCondition = DeviceDataTable.permissionProp.notEqualTo(PERMISSION_NONE);
        WhereClause where1 = query.conditionGroup;
        if (noneCondition != null) {
            where1.setSeparator("AND");
            where1.conditions.add(noneCondition);
            where1.changed = true;
        }
        ValueCondition<Integer> guestCondition = DeviceDataTable.permissionProp.notEqualTo(PERMISSION_GUEST);
        WhereClause where2 = query.conditionGroup;
        if (guestCondition != null) {
            where2.setSeparator("AND");
            where2.conditions.add(guestCondition);
            where2.changed = true;
        }
        // The extra condition that separates this list from getEnableGatewaySesameDataList.
        ValueCondition<Boolean> autoConnectCondition = DeviceDataTable.enableWiFiAutoConnectProp.is(Boolean.TRUE);
        WhereClause where3 = query.conditionGroup;
        if (autoConnectCondition != null) {
            where3.setSeparator("AND");
            where3.conditions.add(autoConnectCondition);
            where3.changed = true;
        }
        query.orderByList.add(new OrderClause(DeviceDataTable.timeStampProp.getNameAlias(), false));
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * gatewayId must not be null, because toLowerCase would throw NullPointerException. It must
     * also be colon-free as setGatewayId stores it. Returns the OWNER and MANAGER rows on that
     * gateway.
     */
    public static List<SesameData> getSesameDataListByGatewayId(String gatewayId) {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.gatewayIdProp.is(gatewayId.toLowerCase())};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        ValueCondition<Integer> noneCondition = DeviceDataTable.permissionProp.notEqualTo(PERMISSION_NONE);
        WhereClause where = query.conditionGroup;
        if (noneCondition != null) {
            where.setSeparator("AND");
            where.conditions.add(noneCondition);
            where.changed = true;
        }
        ValueCondition<Integer> guestCondition = DeviceDataTable.permissionProp.notEqualTo(PERMISSION_GUEST);
        WhereClause where1 = query.conditionGroup;
        if (guestCondition != null) {
            where1.setSeparator("AND");
            where1.conditions.add(guestCondition);
            where1.changed = true;
        }
        query.orderByList.add(new OrderClause(DeviceDataTable.timeStampProp.getNameAlias(), false));
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * Looks up by lowercased id and never returns null. When nothing matches, it builds a
     * PERMISSION_NONE record with the lowercased id and saves it, so a call for an unknown id
     * leaves a new row behind. A null deviceId throws NullPointerException.
     */
    public static SesameData getSesameData(String deviceId) {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.deviceIdProp.is(deviceId.toLowerCase())};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        query.orderByList.add(new OrderClause(DeviceDataTable.timeStampProp.getNameAlias(), false));
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        SesameData sesameData = (SesameData) query.querySingle();
        // The placeholder is hidden from every list that drops NONE. getGuestSesameDataList still
        // returns it, and a later setPermission plus save turns it into a normal record.
        if (sesameData == null) {
            sesameData = new SesameData();
            sesameData.setDeviceId(deviceId.toLowerCase());
            sesameData.setPermission(SesameData.PERMISSION_NONE);
            sesameData.save();
        }
        return sesameData;
    }

    /**
     * Matches PERMISSION_OWNER only and sorts by deviceName alone, without the timeStamp clause.
     */
    public static List<SesameData> getOwnedSesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.permissionProp.is(PERMISSION_OWNER)};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * Keeps rows whose permission is neither NONE nor GUEST, so owner and manager records, sorted
     * by timeStamp then name.
     */
    public static List<SesameData> getOwnerManagerSesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.permissionProp.notEqualTo(PERMISSION_NONE)};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        ValueCondition<Integer> guestCondition = DeviceDataTable.permissionProp.notEqualTo(PERMISSION_GUEST);
        WhereClause where = query.conditionGroup;
        if (guestCondition != null) {
            where.setSeparator("AND");
            where.conditions.add(guestCondition);
            where.changed = true;
        }
        query.orderByList.add(new OrderClause(DeviceDataTable.timeStampProp.getNameAlias(), false));
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * All rows except NONE, sorted by deviceName only; getSesameDataIdList builds on this order.
     */
    public static List<SesameData> getSesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.permissionProp.notEqualTo(PERMISSION_NONE)};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * Returns ids in the same name order as getSesameDataList, with null ids turned into "" by
     * getDeviceId.
     */
    public static List<String> getSesameDataIdList() {
        List<SesameData> sesameDataList = getSesameDataList();
        List<String> deviceIdList = new ArrayList<>();
        for (SesameData sesameData : sesameDataList) {
            deviceIdList.add(sesameData.getDeviceId());
        }
        return deviceIdList;
    }

    /**
     * The only filter is permission not equal to OWNER, so NONE, MANAGER and GUEST rows all pass,
     * including placeholders created by getSesameData.
     */
    public static List<SesameData> getGuestSesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.permissionProp.notEqualTo(PERMISSION_OWNER)};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * Requires autoUnlockEnabled TRUE and a permission other than NONE, sorted by deviceName.
     */
    public static List<SesameData> getAutoUnlockEnabledSesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.permissionProp.notEqualTo(PERMISSION_NONE)};
        QueryExecutor query = new QueryExecutor<>(from, conditions);
        ValueCondition<Boolean> autoUnlockCondition = DeviceDataTable.autoUnlockEnabledProp.is(Boolean.TRUE);
        WhereClause where = query.conditionGroup;
        if (autoUnlockCondition != null) {
            where.setSeparator("AND");
            where.conditions.add(autoUnlockCondition);
            where.changed = true;
        }
        query.orderByList.add(new OrderClause(DeviceDataTable.deviceNameProp.getNameAlias(), true));
        return query.queryList();
    }

    /**
     * Filters only on shouldPerformAutoUnlock, with no permission condition and no order clause. A
     * NONE row passes if its flag is still set.
     */
    public static List<SesameData> getNeedAutoUnlockSesameDataList() {
        Property[] properties = new Property[0];
        SelectQuery select = new SelectQuery(properties);
        EntityQuery from = new EntityQuery<>(select, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.shouldPerformAutoUnlockProp.is(Boolean.TRUE)};
        return new QueryExecutor<>(from, conditions).queryList();
    }

    /**
     * Goes through getSesameData, so an unknown id first gets a placeholder row. The record is
     * then marked NONE, its auto unlock state is cleared and saved, and the delete runs last.
     */
    public static void removeSesameData(String deviceId) {
        SesameData sesameData = getSesameData(deviceId);
        sesameData.setPermission(PERMISSION_NONE);
        sesameData.disableAutoUnlock();
        sesameData.save();

        // Deletes every row whose deviceId equals the lowercased id, including a row getSesameData
        // created a moment earlier.
        DeleteQuery delete = new DeleteQuery();
        EntityQuery from = new EntityQuery<>(delete, SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.deviceIdProp.is(deviceId.toLowerCase())};
        new QueryExecutor<>(from, conditions).execute();
    }

    /**
     * Clears the auto unlock flags and all region-tracking values in memory only; the caller has
     * to save(), as removeSesameData does.
     */
    public void disableAutoUnlock() {
        setAutoUnlockEnabled(false);
        setShouldPerformAutoUnlock(false);
        setOutRegionCombo(0);
        setDidOutAndBackIntoRegion(false);
        setLatestOutAndBackRegionTimestamp(0);
        setDidInRegion(false);
    }

    /**
     * Builds one update over the SesameData table and runs it at once. The only condition added is
     * the one built here, with no device id filter.
     */
    public static void onAppUse() {
        // clears the pending auto unlock flag on every stored device
        UpdateQuery update = new UpdateQuery<>(SesameData.class);
        QueryCondition[] conditions = {DeviceDataTable.shouldPerformAutoUnlockProp.is(Boolean.FALSE)};
        SetClause set = new SetClause<>(update, update.table);
        Statement statement = set;
        WhereClause group = set.conditionGroup;
        // The loop body runs exactly once and adds conditions[0] to the SetClause's condition
        // group.
        for (int i = 0; i <= 0; i++) {
            group.and(conditions[0]);
        }
        statement.execute();
    }

    @Override
    public String toString() {
        // Passwords print as "****" when set and as "null" when unset. encryptedDevicePassword and
        // apiVersion are not included.
        return "SesameData { " +
                "deviceId = '" + this.deviceId + '\'' +
                ", permission = '" + (this.permission == PERMISSION_NONE ? "PERMISSION NONE" : this.permission == PERMISSION_OWNER ? "PERMISSION OWNER" : this.permission == PERMISSION_MANAGER ? "PERMISSION MANAGER" : this.permission == PERMISSION_GUEST ? "PERMISSION GUEST" : "PERMISSION UNKNOWN") + '\'' +
                ", ownerId = '" + this.ownerId + '\'' +
                ", accessId = '" + this.accessId + '\'' +
                ", uuid = '" + this.uuid + '\'' +
                ", devicePassword = '" + (this.devicePassword == null ? null : "****") + '\'' +
                ", deviceName = '" + this.deviceName + '\'' +
                ", deviceType = '" + this.deviceType + '\'' +
                ", timeStamp = '" + this.timeStamp + '\'' +
                ", priority = '" + this.priority + '\'' +
                ", gatewayId = '" + this.gatewayId + '\'' +
                ", gatewayCommonName = '" + this.gatewayCommonName + '\'' +
                ", apiEnabled = '" + this.apiEnabled + '\'' +
                ", notification = '" + this.notification + '\'' +
                ", battery = '" + this.battery + '\'' +
                ", latestDiscoveredTime = '" + this.latestDiscoveredTime + '\'' +
                ", autoUnlockEnabled = '" + this.autoUnlockEnabled + '\'' +
                ", shouldPerformAutoUnlock = '" + this.shouldPerformAutoUnlock + '\'' +
                ", autoUnlockLocationLatitude = '" + this.autoUnlockLocationLatitude + '\'' +
                ", autoUnlockLocationLongitude = '" + this.autoUnlockLocationLongitude + '\'' +
                ", latestOutAndBackRegionTimestamp = '" + this.latestOutAndBackRegionTimestamp + '\'' +
                ", outRegionCombo = '" + this.outRegionCombo + '\'' +
                ", didOutAndBackIntoRegion = '" + this.didOutAndBackIntoRegion + '\'' +
                ", didInRegion = '" + this.didInRegion + '\'' +
                ", dateLastReadVersion = '" + this.dateLastReadVersion + '\'' +
                ", version = '" + this.version + '\'' +
                ", enableWiFiAutoConnect = '" + this.enableWiFiAutoConnect + '\'' +
                ", userIdx = '" + this.userIdx + '\'' +
                ", deviceAdvPassword = '" + (this.deviceAdvPassword == null ? null : "****") + '\'' +
                " }";
    }

    /**
     * Migration for the deviceType default on existing rows. The inherited setGroup and whereGroup
     * are created here when null and filled in a fixed sequence.
     */
    public static final class DefaultValuesInitializer extends UpdateMigration<SesameData> {
        public DefaultValuesInitializer(Class<SesameData> entityClass) {
            super(entityClass);
        }

        // sets deviceType to "sesame_1" where it is null, empty or "null"
        @Override
        public final void onPreMigrate() {
            // Each loop in this method runs exactly once. The local setGroup takes over the
            // inherited field, so the null checks further down test that local value.
            QueryCondition[] setNull = {DeviceDataTable.deviceTypeProp.equalTo("sesame_1")};
            if (setGroup == null) {
                setGroup = WhereClause.create();
            }
            WhereClause setGroup = this.setGroup;
            for (int i = 0; i <= 0; i++) {
                setGroup.and(setNull[0]);
            }
            // The first where condition, isNull, goes in through and(). The later ones are
            // appended directly to the conditions list.
            QueryCondition[] whereNull = {DeviceDataTable.deviceTypeProp.isNull()};
            if (whereGroup == null) {
                whereGroup = WhereClause.create();
            }
            WhereClause whereGroup = this.whereGroup;
            for (int i = 0; i <= 0; i++) {
                whereGroup.and(whereNull[0]);
            }

            QueryCondition[] setEmpty = {DeviceDataTable.deviceTypeProp.equalTo("sesame_1")};
            if (setGroup == null) {
                setGroup = WhereClause.create();
            }
            WhereClause setGroup1 = setGroup;
            for (int i = 0; i <= 0; i++) {
                setGroup1.and(setEmpty[0]);
            }
            // Before each further where condition is appended, the group's separator is set to OR,
            // so the group matches null, "" or "null". Example: a row with "" matches and a row
            // with "sesame_2" does not.
            QueryCondition[] whereEmpty = {DeviceDataTable.deviceTypeProp.equalTo("")};
            if (whereGroup == null) {
                whereGroup = WhereClause.create();
            }
            WhereClause whereGroup1 = whereGroup;
            for (int i = 0; i <= 0; i++) {
                whereGroup1.setSeparator("OR");
                whereGroup1.conditions.add(whereEmpty[0]);
                whereGroup1.changed = true;
            }

            QueryCondition[] setNullText = {DeviceDataTable.deviceTypeProp.equalTo("sesame_1")};
            if (setGroup == null) {
                setGroup = WhereClause.create();
            }
            WhereClause setGroup2 = setGroup;
            for (int i = 0; i <= 0; i++) {
                setGroup2.and(setNullText[0]);
            }
            QueryCondition[] whereNullText = {DeviceDataTable.deviceTypeProp.equalTo("null")};
            if (whereGroup == null) {
                whereGroup = WhereClause.create();
            }
            WhereClause whereGroup2 = whereGroup;
            for (int i = 0; i <= 0; i++) {
                whereGroup2.setSeparator("OR");
                whereGroup2.conditions.add(whereNullText[0]);
                whereGroup2.changed = true;
            }
        }
    }


    /**
     * Adds the gateway columns. The boolean apiEnabled and notification fields use INTEGER
     * columns, and the column names are spelled exactly as the field names.
     */
    public static final class GatewayColumnsMigration extends TableMigration<SesameData> {
        public GatewayColumnsMigration(Class<SesameData> entityClass) {
            super(entityClass);
        }

        @Override
        public final void onPreMigrate() {
            addColumn(ColumnType.TEXT, "gatewayId");
            addColumn(ColumnType.TEXT, "gatewayCommonName");
            addColumn(ColumnType.INTEGER, "apiEnabled");
            addColumn(ColumnType.INTEGER, "notification");
        }
    }

    /**
     * Adds the uuid and accessId TEXT columns and the apiVersion INTEGER column that
     * isApiEnabledSupport reads.
     */
    public static final class IdentityColumnsMigration extends TableMigration<SesameData> {
        public IdentityColumnsMigration(Class<SesameData> entityClass) {
            super(entityClass);
        }

        @Override
        public final void onPreMigrate() {
            addColumn(ColumnType.TEXT, "uuid");
            addColumn(ColumnType.TEXT, "accessId");
            addColumn(ColumnType.INTEGER, "apiVersion");
        }
    }

    /**
     * Adds the auto unlock and version columns. Doubles use REAL; booleans, longs and the Date
     * dateLastReadVersion use INTEGER; version uses TEXT.
     */
    public static final class DeviceStateColumnsMigration extends TableMigration<SesameData> {
        public DeviceStateColumnsMigration(Class<SesameData> entityClass) {
            super(entityClass);
        }

        @Override
        public final void onPreMigrate() {
            addColumn(ColumnType.REAL, "battery");
            addColumn(ColumnType.INTEGER, "latestDiscoveredTime");
            addColumn(ColumnType.INTEGER, "autoUnlockEnabled");
            addColumn(ColumnType.INTEGER, "shouldPerformAutoUnlock");
            addColumn(ColumnType.REAL, "autoUnlockLocationLatitude");
            addColumn(ColumnType.REAL, "autoUnlockLocationLongitude");
            addColumn(ColumnType.INTEGER, "latestOutAndBackRegionTimestamp");
            addColumn(ColumnType.INTEGER, "outRegionCombo");
            addColumn(ColumnType.INTEGER, "didOutAndBackIntoRegion");
            addColumn(ColumnType.INTEGER, "didInRegion");
            addColumn(ColumnType.INTEGER, "dateLastReadVersion");
            addColumn(ColumnType.TEXT, "version");
            addColumn(ColumnType.INTEGER, "enableWiFiAutoConnect");
        }
    }

    /**
     * Adds userIdx as INTEGER and deviceAdvPassword as TEXT, matching the last two fields printed
     * by toString.
     */
    public static final class ExtraColumnsMigration extends TableMigration<SesameData> {
        public ExtraColumnsMigration(Class<SesameData> entityClass) {
            super(entityClass);
        }

        @Override
        public final void onPreMigrate() {
            addColumn(ColumnType.INTEGER, "userIdx");
            addColumn(ColumnType.TEXT, "deviceAdvPassword");
        }
    }

}
