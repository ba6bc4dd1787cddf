/*
 * Defines a stored record of one device action, such as a lock, an unlock or a key change,
 * together with the lookups that read and maintain those records. Integer action and entry-point
 * codes are stored on each row and translated into drawable and string resource ids, action
 * strings, event and role labels, and log text. Every static query helper filters by accessId,
 * adds its conditions to a QueryExecutor's where group and returns one row or a list. The offset
 * and reset helpers work as pairs: one reads a negative ingestionAt, the other zeroes rows beyond
 * a magnitude. Nested migrations add later columns and fill null text defaults.
 */
package co.elvotor.sesame.model;

import java.util.Date;
import java.util.List;

import co.elvotor.sesame.R;
import app.sesame.ColumnType;
import app.sesame.DeleteQuery;
import app.sesame.EntityQuery;
import app.sesame.SelectQuery;
import app.sesame.ValueCondition;
import app.sesame.WhereClause;
import app.sesame.OrderClause;
import app.sesame.QueryCondition;
import app.sesame.QueryExecutor;
import app.sesame.Property;
import app.sesame.SetClause;
import app.sesame.UpdateQuery;
import app.sesame.TableMigration;
import app.sesame.UpdateMigration;
import app.sesame.AsyncStatement;
import app.sesame.BaseEntity;
import app.sesame.DeviceActionLogTable;
import app.sesame.AppPreference;

/**
 * Instances are read back through the static queries below, which cast raw querySingle results to
 * this class.
 */
public class DeviceActionLog extends BaseEntity {

    /**
     * Identifier of the device acted on; only the two-argument constructor and its setter assign
     * it.
     */
    private String deviceId;

    /**
     * Every static query, update and delete in this class filters on this column, so it is the key
     * that groups a set of logs.
     */
    private String accessId;

    // actor is the one who initiated the action
    private String actorId;

    private String actorName;

    private String remoteActorId;

    private String remoteActorName;

    private String location; // location where action taken place

    /**
     * Holds one of the ACTION_ codes. The no-arg constructor sets ACTION_NONE, and the (deviceId,
     * timeStamp) constructor leaves it at the int default 0, which is the same code.
     */
    private int action;

    /**
     * Rows with this true are the ones getUnUploadedDeviceActionLog returns.
     */
    private boolean shouldUpload;

    /**
     * When either error flag is true, the row is hidden from the lock, unlock, exact-time and list
     * lookups. getUnUploadedDeviceActionLog and the ingestionAt helpers do not test these flags.
     */
    private boolean shouldUploadAsSWError;

    private boolean shouldUploadAsHWError;

    /**
     * Compared against new Date().getTime(), so it must be in epoch milliseconds for the
     * not-in-the-future filters to work. Rows left at 0 are excluded by getDeviceActionLogs.
     */
    private long timestamp;

    /**
     * The sign decides which helper sees the row. Positive values match getDeviceActionLogKeychain
     * and getDeviceActionLogLock, negative values match their Neg counterparts, and 0.0, which the
     * reset methods write, matches neither.
     */
    private double ingestionAt;

    /**
     * Only consulted for ACTION_LOCK_API and ACTION_UNLOCK_API, where it switches between the
     * normal and the failure icon and text.
     */
    private boolean succeed;

    /**
     * Matched by case-sensitive substring in getActorImageResourceId; null skips those checks.
     */
    private String source;

    private int rssi;

    private String commandError;

    /**
     * Expected to hold one of the strings actionEntryPoint2String returns, since
     * getActorImageResourceId matches it exactly.
     */
    private String commandEntryPoint;

    private String flag;

    /**
     * Starts with action ACTION_NONE and the entry point string "None". The timestamp stays 0, so
     * getDeviceActionLogs will not list this log until a timestamp is set.
     */
    public DeviceActionLog() {
        setAction(ACTION_NONE);
        setCommandEntryPoint(actionEntryPoint2String(ENTRY_POINT_NONE));
    }

    /**
     * Same as the no-arg form but with the given action code, which is stored without being
     * checked against the ACTION_ constants.
     */
    public DeviceActionLog(int action) {
        setAction(action);
        setCommandEntryPoint(actionEntryPoint2String(ENTRY_POINT_NONE));
    }

    /**
     * Unlike the other constructors, this one leaves commandEntryPoint null. getDetail and
     * toString print that as an empty string rather than "None".
     */
    public DeviceActionLog(String deviceId, long timeStamp) {
        setDeviceId(deviceId);
        setTimestamp(timeStamp);
    }

    /**
     * Maps an action string back to its code by exact content comparison, tried in order; any
     * unmatched string, including one in different letter case, yields ACTION_NONE. The argument
     * must not be null, because contentEquals is called on it. The API codes have no string of
     * their own: getDescription turns 18 into "unlock", and this maps that back to 2.
     */
    public static int actionStringToInteger(String actionString) {
        if (actionString.contentEquals(ACTION_STR_NONE)) {
            return ACTION_NONE;
        } else if (actionString.contentEquals(ACTION_STR_LOCK)) {
            return ACTION_LOCK;
        } else if (actionString.contentEquals(ACTION_STR_UNLOCK)) {
            return ACTION_UNLOCK;
        } else if (actionString.contentEquals(ACTION_STR_MANUAL_LOCK)) {
            return ACTION_MANUAL_LOCK;
        } else if (actionString.contentEquals(ACTION_STR_MANUAL_UNLOCK)) {
            return ACTION_MANUAL_UNLOCK;
        } else if (actionString.contentEquals(ACTION_STR_AUTO_LOCK)) {
            return ACTION_AUTO_LOCK;
        } else if (actionString.contentEquals(ACTION_STR_ADD_MANAGER)) {
            return ACTION_ADD_MANAGER;
        } else if (actionString.contentEquals(ACTION_STR_REMOVE_MANAGER)) {
            return ACTION_REMOVE_MANAGER;
        } else if (actionString.contentEquals(ACTION_STR_ADD_GUEST)) {
            return ACTION_ADD_GUEST;
        } else if (actionString.contentEquals(ACTION_STR_REMOVE_GUEST)) {
            return ACTION_REMOVE_GUEST;
        } else if (actionString.contentEquals(ACTION_STR_ADD_GATEWAY)) {
            return ACTION_ADD_GATEWAY;
        } else if (actionString.contentEquals(ACTION_STR_REMOVE_GATEWAY)) {
            return ACTION_REMOVE_GATEWAY;
        } else if (actionString.contentEquals(ACTION_STR_ADD_VIRTUAL_STATION)) {
            return ACTION_ADD_VIRTUAL_STATION;
        } else if (actionString.contentEquals(ACTION_STR_REMOVE_VIRTUAL_STATION)) {
            return ACTION_REMOVE_VIRTUAL_STATION;
        } else if (actionString.contentEquals(ACTION_STR_ADD_IFTTT)) {
            return ACTION_ADD_IFTTT;
        } else if (actionString.contentEquals(ACTION_STR_REMOVE_IFTTT)) {
            return ACTION_REMOVE_IFTTT;
        }
        return ACTION_NONE;
    }

    /**
     * Picks the status drawable for the action. The API codes depend on succeed, e.g. code 17 with
     * succeed false gives the lock error icon. ACTION_NONE and any unlisted code return 0, which
     * callers must treat as no image.
     */
    public int getImageResourceId() {
        switch (action) {
            case ACTION_UNLOCK:
            case ACTION_MANUAL_UNLOCK:
                return R.drawable.lock_state_unlock;
            case ACTION_UNLOCK_API:
                if (succeed) {
                    return R.drawable.lock_state_unlock;
                }
                return R.drawable.lock_state_unlock_error_gray;
            case ACTION_LOCK_API:
                if (succeed) {
                    return R.drawable.lock_state_locked_gray;
                }
                return R.drawable.lock_state_lock_error_gray;
            case ACTION_AUTO_LOCK:
            case ACTION_LOCK:
            case ACTION_MANUAL_LOCK:
                return R.drawable.lock_state_locked_gray;
            case ACTION_ADD_MANAGER:
            case ACTION_ADD_GUEST:
            case ACTION_ADD_GATEWAY:
            case ACTION_ADD_VIRTUAL_STATION:
            case ACTION_ADD_IFTTT:
                return R.drawable.md_sesame_key_create;
            case ACTION_REMOVE_MANAGER:
            case ACTION_REMOVE_GUEST:
            case ACTION_REMOVE_GATEWAY:
            case ACTION_REMOVE_VIRTUAL_STATION:
            case ACTION_REMOVE_IFTTT:
                return R.drawable.md_sesame_key_delete;
        }

        return 0;
    }

    /**
     * Resolves the actor icon in three stages and returns at the first hit: substrings of source,
     * then the exact entry point, then a "restful" substring of source. Order matters: a source
     * containing both "dashboard" and "restful" gets the web icon, because the dashboard test runs
     * first. "None", unknown entry points and a null entry point fall through, and 0 means no
     * icon.
     */
    public int getActorImageResourceId() {
        if (source != null) {
            if (source.contains("ifttt")) {
                return R.drawable.sm_device_action_log_ifttt;
            }
            if (source.contains("alexa")) {
                return R.drawable.sm_device_action_log_alexa;
            }
            if (source.contains("google")) {
                return R.drawable.sm_device_action_log_google_home;
            }
            if (source.contains("dashboard")) {
                return R.drawable.sm_device_action_log_web;
            }
        }

        if (commandEntryPoint != null) {
            // The three BLE entry points share one icon, and the Wi-Fi widget shares the gateway
            // icon.
            switch (commandEntryPoint) {
                case "Gateway":
                    return R.drawable.sm_device_action_log_gateway;
                case "AppBLE":
                    return R.drawable.sm_device_action_log_ble;
                case "AppBLEAll":
                    return R.drawable.sm_device_action_log_ble;
                case "WidgetBLE":
                    return R.drawable.sm_device_action_log_ble;
                case "AutoUnlock":
                    return R.drawable.sm_device_action_log_auto_unlock;
                case "KnockBLE":
                    return R.drawable.sm_device_action_log_knock_to_open;
                case "AppleWatch":
                    return R.drawable.sm_device_action_log_apple_watch;
                case "WidgetWIFI":
                    return R.drawable.sm_device_action_log_gateway;
                // Leaves the switch so the restful check below still gets a chance.
                case "None":
                default:
                    break;
            }
        }

        if (source != null && source.contains("restful")) {
            return R.drawable.sm_device_action_log_rest_api;
        }

        return 0;
    }

    /**
     * Returns a string resource id in the same shape as getImageResourceId: the API codes depend
     * on succeed, and anything unlisted gives 0. Add codes map to card or device labels rather
     * than add verbs, so code 11 yields the gateway device label.
     */
    public int getDisplayDescriptionId() {
        switch (action) {
            case ACTION_UNLOCK:
                return R.string.unlock;
            case ACTION_MANUAL_UNLOCK:
                return R.string.manual_unlock;
            case ACTION_UNLOCK_API:
                if (succeed) {
                    return R.string.unlock;
                }
                return R.string.unlock_fail;
            case ACTION_ADD_MANAGER:
                return R.string.add_manager;
            case ACTION_ADD_GUEST:
                return R.string.add_access;
            case ACTION_ADD_GATEWAY:
                return R.string.gateway_device;
            case ACTION_ADD_VIRTUAL_STATION:
                return R.string.virtual_card;
            case ACTION_ADD_IFTTT:
                return R.string.integrations_card;
            case ACTION_REMOVE_MANAGER:
                return R.string.remove_manager;
            case ACTION_REMOVE_GUEST:
                return R.string.remove_access;
            case ACTION_REMOVE_GATEWAY:
                return R.string.remove_gateway;
            case ACTION_REMOVE_VIRTUAL_STATION:
                return R.string.remove_virtual_station;
            case ACTION_REMOVE_IFTTT:
                return R.string.remove_ifttt;
            case ACTION_LOCK_API:
                if (succeed) {
                    return R.string.lock;
                }
                return R.string.lock_fail;
            case ACTION_AUTO_LOCK:
                return R.string.auto_lock;
            case ACTION_LOCK:
                return R.string.lock;
            case ACTION_MANUAL_LOCK:
                return R.string.manual_lock;
        }

        return 0;
    }

    /**
     * Produces the string parsed by actionStringToInteger and used as the first field of
     * getDetail. Each API code collapses onto its plain lock or unlock string, and unlisted codes,
     * ACTION_NONE included, give "no_action".
     */
    public String getDescription() {
        switch (action) {
            case ACTION_UNLOCK_API:
            case ACTION_UNLOCK:
                return ACTION_STR_UNLOCK;
            case ACTION_ADD_MANAGER:
                return ACTION_STR_ADD_MANAGER;
            case ACTION_ADD_GUEST:
                return ACTION_STR_ADD_GUEST;
            case ACTION_REMOVE_GATEWAY:
                return ACTION_STR_REMOVE_GATEWAY;
            case ACTION_ADD_VIRTUAL_STATION:
                return ACTION_STR_ADD_VIRTUAL_STATION;
            case ACTION_ADD_IFTTT:
                return ACTION_STR_ADD_IFTTT;
            case ACTION_ADD_GATEWAY:
                return ACTION_STR_ADD_GATEWAY;
            case ACTION_REMOVE_MANAGER:
                return ACTION_STR_REMOVE_MANAGER;
            case ACTION_REMOVE_GUEST:
                return ACTION_STR_REMOVE_GUEST;
            case ACTION_REMOVE_VIRTUAL_STATION:
                return ACTION_STR_REMOVE_VIRTUAL_STATION;
            case ACTION_REMOVE_IFTTT:
                return ACTION_STR_REMOVE_IFTTT;
            case ACTION_LOCK_API:
            case ACTION_LOCK:
                return ACTION_STR_LOCK;
            case ACTION_AUTO_LOCK:
                return ACTION_STR_AUTO_LOCK;
            case ACTION_MANUAL_LOCK:
                return ACTION_STR_MANUAL_LOCK;
            case ACTION_MANUAL_UNLOCK:
                return ACTION_STR_MANUAL_UNLOCK;
        }
        return ACTION_STR_NONE;
    }

    public String getCommandEntryPoint() {
        return commandEntryPoint;
    }

    /**
     * Stores any string as given; only exact matches of the cases in getActorImageResourceId
     * produce an icon.
     */
    public void setCommandEntryPoint(String commandEntryPoint) {
        this.commandEntryPoint = commandEntryPoint;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public String getRemoteActorId() {
        return remoteActorId;
    }

    public void setRemoteActorId(String remoteActorId) {
        this.remoteActorId = remoteActorId;
    }

    public String getRemoteActorName() {
        return remoteActorName;
    }

    public void setRemoteActorName(String remoteActorName) {
        this.remoteActorName = remoteActorName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getCommandError() {
        return commandError;
    }

    public void setCommandError(String commandError) {
        this.commandError = commandError;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isShouldUpload() {
        return shouldUpload;
    }

    public void setShouldUpload(boolean shouldUpload) {
        this.shouldUpload = shouldUpload;
    }

    public boolean isShouldUploadAsSWError() {
        return shouldUploadAsSWError;
    }

    public void setShouldUploadAsSWError(boolean shouldUploadAsSWError) {
        this.shouldUploadAsSWError = shouldUploadAsSWError;
    }

    public boolean isShouldUploadAsHWError() {
        return shouldUploadAsHWError;
    }

    public void setShouldUploadAsHWError(boolean shouldUploadAsHWError) {
        this.shouldUploadAsHWError = shouldUploadAsHWError;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getIngestionAt() {
        return ingestionAt;
    }

    public void setIngestionAt(double ingestionAt) {
        this.ingestionAt = ingestionAt;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Classifies key-change codes by the role they touch: manager, gateway and the 15/16 pair give
     * "MANAGER", and guest add and remove give "GUEST". Every other code keeps the initial "NONE",
     * including the virtual station pair 13 and 14 and all lock codes.
     */
    public static String deviceAction2Role(int val) {
        String tmp = "NONE";
        switch (val) {
            case ACTION_ADD_MANAGER:
            case ACTION_REMOVE_MANAGER:
            case ACTION_ADD_GATEWAY:
            case ACTION_REMOVE_GATEWAY:
            case ACTION_ADD_IFTTT:
            case ACTION_REMOVE_IFTTT:
                tmp = "MANAGER";
                break;
            case ACTION_ADD_GUEST:
            case ACTION_REMOVE_GUEST:
                tmp = "GUEST";
                break;
            default:
                break;
        }

        return tmp;
    }

    /**
     * Groups codes into event names. Both manual codes, 3 and 4, give "manual-lock". ACTION_NONE,
     * lock, unlock, both API codes and any unknown value share the default "lock".
     */
    public static String deviceAction2Event(int val) {
        switch (val) {
            case ACTION_AUTO_LOCK:
                return "auto-lock";
            case ACTION_MANUAL_LOCK:
            case ACTION_MANUAL_UNLOCK:
                return "manual-lock";
            case ACTION_ADD_MANAGER:
            case ACTION_ADD_GUEST:
                return "key-issue";
            case ACTION_REMOVE_MANAGER:
            case ACTION_REMOVE_GUEST:
                return "key-revoke";
            case ACTION_ADD_GATEWAY:
                return "gw-issue";
            case ACTION_REMOVE_GATEWAY:
                return "gw-revoke";
            case ACTION_ADD_VIRTUAL_STATION:
                return "virtual-issue";
            case ACTION_REMOVE_VIRTUAL_STATION:
                return "virtual-revoke";
            case ACTION_ADD_IFTTT:
                return "api-issue";
            case ACTION_REMOVE_IFTTT:
                return "api-revoke";
            case ACTION_LOCK:
            case ACTION_UNLOCK:
            default:
                return "lock";
        }
    }

    /**
     * Label used by toString. Codes without a case, such as the API codes 17 and 18, keep the
     * initial "ACTION UNKNOWN".
     */
    public static String deviceAction2String(int action) {
        String value = "ACTION UNKNOWN";

        switch (action) {
            case ACTION_NONE:
                value = "ACTION NONE";
                break;

            case ACTION_AUTO_LOCK:
                value = "ACTION AUTO LOCK";
                break;

            case ACTION_LOCK:
                value = "ACTION LOCK";
                break;

            case ACTION_UNLOCK:
                value = "ACTION UNLOCK";
                break;

            case ACTION_MANUAL_LOCK:
                value = "ACTION MANUAL LOCK";
                break;

            case ACTION_MANUAL_UNLOCK:
                value = "ACTION MANUAL UNLOCK";
                break;


            case ACTION_ADD_MANAGER:
                value = "ACTION ADD MANAGER";
                break;

            case ACTION_REMOVE_MANAGER:
                value = "ACTION REMOVE MANAGER";
                break;

            case ACTION_ADD_GUEST:
                value = "ACTION ADD GUEST";
                break;

            case ACTION_REMOVE_GUEST:
                value = "ACTION REMOVE GUEST";
                break;

            case ACTION_ADD_GATEWAY:
                value = "ACTION ADD GATEWAY";
                break;

            case ACTION_REMOVE_GATEWAY:
                value = "ACTION REMOVE GATEWAY";
                break;

            case ACTION_ADD_VIRTUAL_STATION:
                value = "ACTION ADD VIRTUAL STATION";
                break;

            case ACTION_REMOVE_VIRTUAL_STATION:
                value = "ACTION REMOVE VIRTUAL STATION";
                break;
            case ACTION_ADD_IFTTT:
                value = "ACTION ADD IFTTT";
                break;
            case ACTION_REMOVE_IFTTT:
                value = "ACTION REMOVE IFTTT";
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * Turns an ENTRY_POINT_ code into the string stored in commandEntryPoint. The literals equal
     * the ENTRY_POINT_STR_ constants and the cases in getActorImageResourceId, so a change to one
     * must be made in all three. ENTRY_POINT_NONE and unknown codes give "None".
     */
    public static String actionEntryPoint2String(int action) {
        switch (action) {
            case ENTRY_POINT_BUTTON_LOCK_UNLOCK:
                return "AppBLE";
            case ENTRY_POINT_AUTO_LOCK_UNLOCK:
                return "AutoUnlock";
            case ENTRY_POINT_WIDGET_BLE:
                return "WidgetBLE";
            case ENTRY_POINT_KNOCK_LOCK_UNLOCK:
                return "KnockBLE";
            case ENTRY_POINT_BUTTON_LOCK_LOCK_ALL:
                return "AppBLEAll";
            case ENTRY_POINT_GATEWAY:
                return "Gateway";
            case ENTRY_POINT_APPLE_WATCH:
                return "AppleWatch";
            case ENTRY_POINT_WIDGET_WIFI:
                return "WidgetWIFI";
            case ENTRY_POINT_NONE:
            default:
                return "None";
        }
    }

    /**
     * Looks up a lock-type log for accessId. The executor starts with the accessId condition, and
     * the action, time and error-flag conditions are added to its where group, each with a
     * separator set before the add. Rows stamped after the current time and rows flagged as
     * software or hardware errors are excluded, and one row is taken through querySingle after
     * ordering on timestamp.
     */
    public static DeviceActionLog getLastLockDeviceActionLog(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        // Raw generic types are used here, so the querySingle result has to be cast back to
        // DeviceActionLog.
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{DeviceActionLogTable.accessId.eq(accessId)});
        // each condition is appended to the where group with its separator
        WhereClause group = where.conditionGroup;
        // Each builder result is null-checked, and only a present condition is added along with
        // its separator and the changed mark.
        ValueCondition<Integer> lock = DeviceActionLogTable.action.eq(ACTION_LOCK);
        if (lock != null) {
            group.setSeparator("OR");
            group.conditions.add(lock);
            group.changed = true;
        }
        ValueCondition<Integer> manualLock = DeviceActionLogTable.action.eq(ACTION_MANUAL_LOCK);
        if (manualLock != null) {
            group.setSeparator("OR");
            group.conditions.add(manualLock);
            group.changed = true;
        }
        ValueCondition<Integer> autoLock = DeviceActionLogTable.action.eq(ACTION_AUTO_LOCK);
        if (autoLock != null) {
            group.setSeparator("OR");
            group.conditions.add(autoLock);
            group.changed = true;
        }
        // The cutoff is read once, when the query is built, in epoch milliseconds.
        ValueCondition<Long> beforeNow = DeviceActionLogTable.timestamp.lessThanOrEq(new Date().getTime());
        if (beforeNow != null) {
            group.setSeparator("AND");
            group.conditions.add(beforeNow);
            group.changed = true;
        }
        ValueCondition<Boolean> noSWError = DeviceActionLogTable.shouldUploadAsSWError.is(false);
        if (noSWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noSWError);
            group.changed = true;
        }
        ValueCondition<Boolean> noHWError = DeviceActionLogTable.shouldUploadAsHWError.is(false);
        if (noHWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noHWError);
            group.changed = true;
        }
        where.orderByList.add(new OrderClause(DeviceActionLogTable.timestamp.getAlias(), false));
        return (DeviceActionLog) where.querySingle();
    }

    /**
     * Same construction as getLastLockDeviceActionLog, but the OR-joined actions are only
     * ACTION_UNLOCK and ACTION_MANUAL_UNLOCK; the API unlock code 18 is not among them.
     */
    public static DeviceActionLog getLastUnLockDeviceActionLog(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{DeviceActionLogTable.accessId.eq(accessId)});
        WhereClause group = where.conditionGroup;
        ValueCondition<Integer> unlock = DeviceActionLogTable.action.eq(ACTION_UNLOCK);
        if (unlock != null) {
            group.setSeparator("OR");
            group.conditions.add(unlock);
            group.changed = true;
        }
        ValueCondition<Integer> manualUnlock = DeviceActionLogTable.action.eq(ACTION_MANUAL_UNLOCK);
        if (manualUnlock != null) {
            group.setSeparator("OR");
            group.conditions.add(manualUnlock);
            group.changed = true;
        }
        ValueCondition<Long> beforeNow = DeviceActionLogTable.timestamp.lessThanOrEq(new Date().getTime());
        if (beforeNow != null) {
            group.setSeparator("AND");
            group.conditions.add(beforeNow);
            group.changed = true;
        }
        ValueCondition<Boolean> noSWError = DeviceActionLogTable.shouldUploadAsSWError.is(false);
        if (noSWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noSWError);
            group.changed = true;
        }
        ValueCondition<Boolean> noHWError = DeviceActionLogTable.shouldUploadAsHWError.is(false);
        if (noHWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noHWError);
            group.changed = true;
        }
        where.orderByList.add(new OrderClause(DeviceActionLogTable.timestamp.getAlias(), false));
        return (DeviceActionLog) where.querySingle();
    }

    /**
     * Finds a non-error log for accessId whose timestamp equals timeStamp exactly. No ordering is
     * added, so when several rows match, querySingle decides which one comes back.
     */
    public static DeviceActionLog getDeviceActionLog(String accessId, long timeStamp) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{DeviceActionLogTable.accessId.eq(accessId)});
        WhereClause group = where.conditionGroup;
        ValueCondition<Long> atTime = DeviceActionLogTable.timestamp.is(timeStamp);
        if (atTime != null) {
            group.setSeparator("AND");
            group.conditions.add(atTime);
            group.changed = true;
        }
        ValueCondition<Boolean> noSWError = DeviceActionLogTable.shouldUploadAsSWError.is(false);
        if (noSWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noSWError);
            group.changed = true;
        }
        ValueCondition<Boolean> noHWError = DeviceActionLogTable.shouldUploadAsHWError.is(false);
        if (noHWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noHWError);
            group.changed = true;
        }
        return (DeviceActionLog) where.querySingle();
    }

    /**
     * True when getDeviceActionLog finds a non-error row with this accessId and exact timestamp;
     * the match is on accessId, not on actorId.
     */
    public static boolean hasLogWithUserId(String accessId, long timeStamp) {

        return getDeviceActionLog(accessId, timeStamp) != null;
    }

    /**
     * Lists every non-error log for accessId whose timestamp lies above 0 and at or before now,
     * ordered on timestamp with the flag false. The greaterThan(0L) test drops rows whose
     * timestamp was never set, such as a log built by the no-arg constructor.
     */
    public static List<DeviceActionLog> getDeviceActionLogs(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{DeviceActionLogTable.accessId.eq(accessId)});
        WhereClause group = where.conditionGroup;
        ValueCondition<Long> beforeNow = DeviceActionLogTable.timestamp.lessThanOrEq(new Date().getTime());
        if (beforeNow != null) {
            group.setSeparator("AND");
            group.conditions.add(beforeNow);
            group.changed = true;
        }
        ValueCondition<Boolean> noSWError = DeviceActionLogTable.shouldUploadAsSWError.is(false);
        if (noSWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noSWError);
            group.changed = true;
        }
        ValueCondition<Boolean> noHWError = DeviceActionLogTable.shouldUploadAsHWError.is(false);
        if (noHWError != null) {
            group.setSeparator("AND");
            group.conditions.add(noHWError);
            group.changed = true;
        }
        ValueCondition<Long> afterZero = DeviceActionLogTable.timestamp.greaterThan(0L);
        if (afterZero != null) {
            group.setSeparator("AND");
            group.conditions.add(afterZero);
            group.changed = true;
        }
        where.orderByList.add(new OrderClause(DeviceActionLogTable.timestamp.getAlias(), false));
        return where.queryList();
    }

    /**
     * Collects the logs for accessId marked shouldUpload and not stamped in the future. Unlike the
     * display lookups, rows flagged as software or hardware errors are kept, and the ordering flag
     * is true, the opposite of getDeviceActionLogs.
     */
    public static List<DeviceActionLog> getUnUploadedDeviceActionLog(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{DeviceActionLogTable.accessId.eq(accessId)});
        WhereClause group = where.conditionGroup;
        ValueCondition<Boolean> pendingUpload = DeviceActionLogTable.shouldUpload.is(true);
        if (pendingUpload != null) {
            group.setSeparator("AND");
            group.conditions.add(pendingUpload);
            group.changed = true;
        }
        ValueCondition<Long> beforeNow = DeviceActionLogTable.timestamp.lessThanOrEq(new Date().getTime());
        if (beforeNow != null) {
            group.setSeparator("AND");
            group.conditions.add(beforeNow);
            group.changed = true;
        }
        where.orderByList.add(new OrderClause(DeviceActionLogTable.timestamp.getAlias(), true));
        return where.queryList();
    }

    /**
     * Builds a delete restricted to accessId, so every log of that access is removed, including
     * error-flagged and pending-upload rows. The executor is handed to AsyncStatement and run, not
     * executed directly as in the reset methods.
     */
    public static void clearDeviceActionLog(String accessId) {
        EntityQuery from = new EntityQuery<>(new DeleteQuery(), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{DeviceActionLogTable.accessId.eq(accessId)});
        new AsyncStatement<>(where).run();

    }

    /**
     * Returns -1 when no key-change log with negative ingestionAt exists; otherwise it negates
     * that row's value, so a stored -42.5 gives 42.5. Because the row matched lessThan(0.0), a
     * found offset is always above 0, so it cannot be confused with -1.
     */
    public static double getDeviceActionLogKeychainOffset(String accessId) {
        double ingAt = -1;

        DeviceActionLog keychain = getNegDeviceActionLogKeychain(accessId);
        if (keychain == null) {
            return ingAt;
        }

        ingAt = -keychain.getIngestionAt();
        return ingAt;
    }

    /**
     * Returns a key-change log for accessId with positive ingestionAt, chosen by querySingle after
     * ordering on ingestionAt with the flag false. All three conditions go straight to the
     * executor instead of being appended afterwards.
     */
    public static DeviceActionLog getDeviceActionLogKeychain(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                KEYCHAIN_CONDITION,
                DeviceActionLogTable.ingestionAt.greaterThan(0.0)});
        where.orderByList.add(new OrderClause(DeviceActionLogTable.ingestionAt.getAlias(), false));
        return (DeviceActionLog) where.querySingle();
    }

    /**
     * Counterpart for negative ingestionAt, ordered with the flag true; its value feeds
     * getDeviceActionLogKeychainOffset.
     */
    public static DeviceActionLog getNegDeviceActionLogKeychain(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                KEYCHAIN_CONDITION,
                DeviceActionLogTable.ingestionAt.lessThan(0.0)});
        where.orderByList.add(new OrderClause(DeviceActionLogTable.ingestionAt.getAlias(), true));
        return (DeviceActionLog) where.querySingle();
    }

    /**
     * Runs two updates over the key-change rows of accessId, both writing 0.0: one for ingestionAt
     * >= val and one for ingestionAt <= -val. With val 42.5, rows at 50.0 and -42.5 become 0.0,
     * while rows at 10.0 and -10.0 are untouched. A val of -1, the no-offset result, matches
     * ingestionAt >= -1 and <= 1, which together cover every row. Zeroed rows no longer satisfy
     * the > 0.0 or < 0.0 tests of the lookups above.
     */
    public static void resetIngestionAtDeviceActionLogKeychains(String accessId, double val) {
        // zero ingestionAt of the keychain logs at or above the offset
        UpdateQuery update = new UpdateQuery<>(DeviceActionLog.class);
        SetClause set = new SetClause<>(update, update.table);
        // The condition on the set clause's group supplies the value written, 0.0; which rows
        // change is decided only by the conditions given to the executor below.
        set.conditionGroup.and(DeviceActionLogTable.ingestionAt.eq(0.0));
        new QueryExecutor<>(set, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                KEYCHAIN_CONDITION,
                DeviceActionLogTable.ingestionAt.greaterThanOrEq(val)}).execute();

        // zero ingestionAt of the keychain logs at or below the negated offset
        UpdateQuery negUpdate = new UpdateQuery<>(DeviceActionLog.class);
        SetClause negSet = new SetClause<>(negUpdate, negUpdate.table);
        negSet.conditionGroup.and(DeviceActionLogTable.ingestionAt.eq(0.0));
        new QueryExecutor<>(negSet, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                KEYCHAIN_CONDITION,
                DeviceActionLogTable.ingestionAt.lessThanOrEq(-val)}).execute();
    }

    /**
     * Same sentinel rule as the key-change offset, but over the lock and unlock codes in
     * LOCK_CONDITION; -1 means no negative row exists.
     */
    public static double getDeviceActionLogLockOffset(String accessId) {
        double ingAt = -1;

        DeviceActionLog keychain = getNegDeviceActionLogLock(accessId);
        if (keychain == null) {
            return ingAt;
        }

        ingAt = -keychain.getIngestionAt();
        return ingAt;
    }

    /**
     * Lock-family counterpart of getDeviceActionLogKeychain, using LOCK_CONDITION and positive
     * ingestionAt.
     */
    public static DeviceActionLog getDeviceActionLogLock(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                LOCK_CONDITION,
                DeviceActionLogTable.ingestionAt.greaterThan(0.0)});
        where.orderByList.add(new OrderClause(DeviceActionLogTable.ingestionAt.getAlias(), false));
        return (DeviceActionLog) where.querySingle();
    }

    /**
     * Negative-ingestionAt lock-family lookup that feeds getDeviceActionLogLockOffset.
     */
    public static DeviceActionLog getNegDeviceActionLogLock(String accessId) {
        EntityQuery from = new EntityQuery<>(new SelectQuery(new Property[0]), DeviceActionLog.class);
        QueryExecutor where = new QueryExecutor<>(from, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                LOCK_CONDITION,
                DeviceActionLogTable.ingestionAt.lessThan(0.0)});
        where.orderByList.add(new OrderClause(DeviceActionLogTable.ingestionAt.getAlias(), true));
        return (DeviceActionLog) where.querySingle();
    }

    /**
     * Same two-sided zeroing as the key-change reset, limited to LOCK_CONDITION codes. With val
     * 3.0, a row at -5.0 becomes 0.0 and one at 2.0 does not.
     */
    public static void resetIngestionAtDeviceActionLogLocks(String accessId, double val) {
        // zero ingestionAt of the lock logs at or above the offset
        UpdateQuery update = new UpdateQuery<>(DeviceActionLog.class);
        SetClause set = new SetClause<>(update, update.table);
        set.conditionGroup.and(DeviceActionLogTable.ingestionAt.eq(0.0));
        new QueryExecutor<>(set, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                LOCK_CONDITION,
                DeviceActionLogTable.ingestionAt.greaterThanOrEq(val)}).execute();

        // zero ingestionAt of the lock logs at or below the negated offset
        UpdateQuery negUpdate = new UpdateQuery<>(DeviceActionLog.class);
        SetClause negSet = new SetClause<>(negUpdate, negUpdate.table);
        negSet.conditionGroup.and(DeviceActionLogTable.ingestionAt.eq(0.0));
        new QueryExecutor<>(negSet, new QueryCondition[]{
                DeviceActionLogTable.accessId.eq(accessId),
                LOCK_CONDITION,
                DeviceActionLogTable.ingestionAt.lessThanOrEq(-val)}).execute();
    }

    /**
     * Joins six slash-terminated fields and then the stored uuid preference. Remote actor id and
     * location show "--" when null, while flag, error and entry point show nothing. For example,
     * action 1, location "home", entry point "AppBLE" and the rest null give
     * "lock/--/home///AppBLE/" followed by the uuid.
     */
    public String getDetail() {

        String detail = getDescription() + "/"
                + ((getRemoteActorId() == null) ? "--" : getRemoteActorId()) + "/"
                + ((getLocation() == null) ? "--" : getLocation()) + "/"
                + ((getFlag() == null) ? "" : getFlag()) + "/"
                + ((getCommandError() == null) ? "" : getCommandError()) + "/"
                + ((getCommandEntryPoint() == null) ? "" : getCommandEntryPoint()) + "/";
        // The preference check runs after the string is built, and a missing uuid key appends an
        // empty string.
        if (AppPreference.preferences == null) {
            throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        return detail + AppPreference.preferences.getString("uuid", "");
    }

    /**
     * Shows the action through deviceAction2String, so codes 17 and 18 print as "ACTION UNKNOWN".
     * accessId, source, succeed, rssi and ingestionAt are left out, and flag, error and entry
     * point print empty when null.
     */
    @Override
    public String toString() {
        return "DeviceActionLog {" +
                " actorId='" + actorId + '\'' +
                ", actorName='" + actorName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", remoteActorId='" + remoteActorId + '\'' +
                ", remoteActorName='" + remoteActorName + '\'' +
                ", location='" + location + '\'' +
                ", action='" + DeviceActionLog.deviceAction2String(action) + '\'' +
                ", flag='" + ((getFlag() == null) ? "" : getFlag()) + '\'' +
                ", commandError='" + ((getCommandError() == null) ? "" : getCommandError()) + '\'' +
                ", commandEntryPoint='" + ((getCommandEntryPoint() == null) ? "" : getCommandEntryPoint()) + '\'' +
                ", timestamp='" + timestamp + '\'' +
                " }";
    }

    /**
     * Migration adding the succeed, source and rssi columns; the boolean succeed is stored in an
     * INTEGER column.
     */
    public static final class ColumnDefinitions extends TableMigration<DeviceActionLog> {
        public ColumnDefinitions(Class<DeviceActionLog> clazz) {
            super(clazz);
        }

        @Override
        public final void onPreMigrate() {
            addColumn(ColumnType.INTEGER, "succeed");
            addColumn(ColumnType.TEXT, "source");
            addColumn(ColumnType.INTEGER, "rssi");
        }
    }

    /**
     * Migration that writes the empty string into defaultTextColumn wherever that column is null,
     * built from a set group and a where group.
     */
    public static final class DefaultValues extends UpdateMigration<DeviceActionLog> {
        public DefaultValues(Class<DeviceActionLog> clazz) {
            super(clazz);
        }

        @Override
        public final void onPreMigrate() {
            // Each group is created lazily. The second assignment and condition are joined onto
            // the same groups with AND, so both isNull tests end up in a single where
            // group.
            if (setGroup == null) {
                setGroup = WhereClause.create();
            }
            // The set group holds the value to write, here the empty string.
            setGroup.and(DeviceActionLogTable.defaultTextColumn.eq(""));
            if (whereGroup == null) {
                whereGroup = WhereClause.create();
            }
            // Restricting the update to null rows leaves any existing text unchanged.
            whereGroup.and(DeviceActionLogTable.defaultTextColumn.isNull());
            if (setGroup == null) {
                setGroup = WhereClause.create();
            }
            setGroup.and(DeviceActionLogTable.defaultTextColumn.eq(""));
            if (whereGroup == null) {
                whereGroup = WhereClause.create();
            }
            whereGroup.and(DeviceActionLogTable.defaultTextColumn.isNull());
        }
    }

    /**
     * Migration adding ingestionAt as a REAL column, matching the double field that the offset and
     * reset helpers compare.
     */
    public static final class RealColumnDefinitions extends TableMigration<DeviceActionLog> {
        public RealColumnDefinitions(Class<DeviceActionLog> clazz) {
            super(clazz);
        }

        @Override
        public final void onPreMigrate() {
            addColumn(ColumnType.REAL, "ingestionAt");
        }
    }

    /**
     * These codes are stored in the action column and compared in queries, so existing values must
     * keep their numbers. The lock family is 1 to 5 plus the API pair 17 and 18.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LOCK = 1;
    public static final int ACTION_UNLOCK = 2;
    public static final int ACTION_MANUAL_LOCK = 3;
    public static final int ACTION_MANUAL_UNLOCK = 4;
    public static final int ACTION_AUTO_LOCK = 5;
    public static final int ACTION_LOCK_API = 17;
    public static final int ACTION_UNLOCK_API = 18;

    /**
     * Key-change codes 7 to 16, in add and remove pairs; KEYCHAIN_CONDITION lists all ten.
     */
    public static final int ACTION_ADD_MANAGER = 7;
    public static final int ACTION_REMOVE_MANAGER = 8;
    public static final int ACTION_ADD_GUEST = 9;
    public static final int ACTION_REMOVE_GUEST = 10;
    public static final int ACTION_ADD_GATEWAY = 11;
    public static final int ACTION_REMOVE_GATEWAY = 12;
    public static final int ACTION_ADD_VIRTUAL_STATION = 13;
    public static final int ACTION_REMOVE_VIRTUAL_STATION = 14;
    public static final int ACTION_ADD_IFTTT = 15;
    public static final int ACTION_REMOVE_IFTTT = 16;

    /**
     * Integer entry points passed to actionEntryPoint2String; only the string form is stored on a
     * log.
     */
    public static final int ENTRY_POINT_NONE = 0;
    public static final int ENTRY_POINT_BUTTON_LOCK_UNLOCK = 1;
    public static final int ENTRY_POINT_BUTTON_LOCK_LOCK_ALL = 2;
    public static final int ENTRY_POINT_KNOCK_LOCK_UNLOCK = 3;
    public static final int ENTRY_POINT_AUTO_LOCK_UNLOCK = 4;
    public static final int ENTRY_POINT_GATEWAY = 5;
    public static final int ENTRY_POINT_WIDGET_BLE = 6;
    public static final int ENTRY_POINT_WIDGET_WIFI = 7;
    public static final int ENTRY_POINT_APPLE_WATCH = 8;

    /**
     * These strings equal the literals in actionEntryPoint2String and getActorImageResourceId,
     * which do not reference the constants.
     */
    public static final String ENTRY_POINT_STR_NONE = "None";
    public static final String ENTRY_POINT_STR_BUTTON_LOCK_UNLOCK = "AppBLE";
    public static final String ENTRY_POINT_STR_BUTTON_LOCK_LOCK_ALL = "AppBLEAll";
    public static final String ENTRY_POINT_STR_KNOCK_LOCK_UNLOCK = "KnockBLE";
    public static final String ENTRY_POINT_STR_AUTO_LOCK_UNLOCK = "AutoUnlock";
    public static final String ENTRY_POINT_STR_GATEWAY = "Gateway";
    public static final String ENTRY_POINT_STR_WIDGET_BLE = "WidgetBLE";
    public static final String ENTRY_POINT_STR_WIDGET_WIFI = "WidgetWIFI";
    public static final String ENTRY_POINT_STR_APPLE_WATCH = "AppleWatch";

    /**
     * Action strings produced by getDescription and parsed back by actionStringToInteger, so a
     * change here affects both directions.
     */
    private static final String ACTION_STR_NONE = "no_action";
    private static final String ACTION_STR_LOCK = "lock";
    private static final String ACTION_STR_UNLOCK = "unlock";
    private static final String ACTION_STR_MANUAL_LOCK = "manual_lock";
    private static final String ACTION_STR_MANUAL_UNLOCK = "manual_unlock";
    private static final String ACTION_STR_AUTO_LOCK = "auto_lock";
    private static final String ACTION_STR_ADD_MANAGER = "add_manager";
    private static final String ACTION_STR_REMOVE_MANAGER = "remove_manager";
    private static final String ACTION_STR_ADD_GUEST = "add_guest";
    private static final String ACTION_STR_REMOVE_GUEST = "remove_guest";
    private static final String ACTION_STR_ADD_GATEWAY = "add_wifiAccessPoint";
    private static final String ACTION_STR_REMOVE_GATEWAY = "remove_wifiAccessPoint";
    private static final String ACTION_STR_ADD_VIRTUAL_STATION = "add_virtualStation";
    private static final String ACTION_STR_REMOVE_VIRTUAL_STATION = "remove_virtualStation";
    private static final String ACTION_STR_ADD_IFTTT = "add_ifttt";
    private static final String ACTION_STR_REMOVE_IFTTT = "remove_ifttt";

    /**
     * isIn takes the first code separately and the rest as an array, so this covers seven codes:
     * 1, 2, 5, 3, 4, 17 and 18, unlocks included.
     */
    private static final QueryCondition LOCK_CONDITION =
            DeviceActionLogTable.action.isIn(ACTION_LOCK,
                    new Integer[]{ACTION_UNLOCK, ACTION_AUTO_LOCK, ACTION_MANUAL_LOCK, ACTION_MANUAL_UNLOCK, ACTION_LOCK_API, ACTION_UNLOCK_API});
    /**
     * Covers ten codes, 7 through 16: every add and remove of manager, guest, gateway, virtual
     * station and the 15/16 pair.
     */
    private static final QueryCondition KEYCHAIN_CONDITION =
            DeviceActionLogTable.action.isIn(ACTION_ADD_MANAGER,
                    new Integer[]{ACTION_REMOVE_MANAGER, ACTION_ADD_GUEST, ACTION_REMOVE_GUEST, ACTION_ADD_GATEWAY, ACTION_REMOVE_GATEWAY, ACTION_ADD_VIRTUAL_STATION, ACTION_REMOVE_VIRTUAL_STATION, ACTION_ADD_IFTTT, ACTION_REMOVE_IFTTT});
}
