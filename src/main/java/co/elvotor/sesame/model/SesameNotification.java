/*
 * Stores per-user, per-lock counters as one row per notification type, and reads them back as
 * badge numbers. find selects a user's rows for one lock and ANDs any extra conditions onto them;
 * count adds up the count field over whatever find returns; clear zeroes and saves each row of one
 * type. The sesame and navigation badges total every type and are capped at a maximum, while the
 * history, battery and status badges each read a single type. removeSesameNotification deletes the
 * lock's rows outright instead of zeroing them.
 */
package co.elvotor.sesame.model;

import java.util.List;

import app.sesame.BaseEntity;
import app.sesame.DeleteQuery;
import app.sesame.EntityQuery;
import app.sesame.QueryCondition;
import app.sesame.QueryExecutor;
import app.sesame.SelectQuery;
import app.sesame.SesameNotificationInfo;

/**
 * Unread notification counts of one user for one lock, one row per type.
 */
public class SesameNotification extends BaseEntity {
    /**
     * Values stored in the type column; each badge getter filters on one of them.
     */
    public static final int TYPE_HISTORY = 1;
    public static final int TYPE_BATTERY = 2;

    private String userId;
    private String deviceId;
    private int type;
    private int count;

    private static List<SesameNotification> find(String userId, String deviceId, QueryCondition... more) {
        QueryExecutor<SesameNotification> query = new QueryExecutor<>(
                new EntityQuery<>(new SelectQuery(), SesameNotification.class),
                SesameNotificationInfo.userIdColumn.eq(userId), SesameNotificationInfo.deviceIdColumn.eq(deviceId));
        // Each extra condition narrows the match; with none, every row of the user and lock is
        // returned.
        for (QueryCondition condition : more) {
            query.conditionGroup.and(condition);
        }
        return query.queryList();
    }

    private static int count(String userId, String deviceId, QueryCondition... more) {
        int count = 0;
        // Every matching row is added, so two rows of the same type add together rather than one
        // winning.
        for (SesameNotification notification : find(userId, deviceId, more)) {
            count += notification.count;
        }
        return count;
    }

    /**
     * Rows stay with count 0 rather than being deleted; a type that has no row still has none
     * afterwards.
     */
    private static void clear(String userId, String deviceId, int type) {
        for (SesameNotification notification : find(userId, deviceId, SesameNotificationInfo.typeColumn.eq(type))) {
            notification.count = 0;
            notification.save();
        }
    }

    /**
     * All unread notifications of the lock, at most max.
     */
    public static int getSesameBadgeCount(String userId, String deviceId, int max) {
        // Example: history 3 and battery 2 with max 4 sums to 5, and 4 is returned.
        return Math.min(count(userId, deviceId), max);
    }

    /**
     * Returns exactly what getSesameBadgeCount returns for the same arguments.
     */
    public static int getNavigationBadgeCount(String userId, String deviceId, int max) {
        return getSesameBadgeCount(userId, deviceId, max);
    }

    public static int getHistoryBadgeCount(String userId, String deviceId) {
        return count(userId, deviceId, SesameNotificationInfo.typeColumn.eq(TYPE_HISTORY));
    }

    public static int getBatteryBadgeCount(String userId, String deviceId) {
        return count(userId, deviceId, SesameNotificationInfo.typeColumn.eq(TYPE_BATTERY));
    }

    /**
     * The lock's status page shows the battery notifications.
     */
    public static int getStatusBadgeCount(String userId, String deviceId) {
        return getBatteryBadgeCount(userId, deviceId);
    }

    public static void clearHistoryBadgeCount(String userId, String deviceId) {
        clear(userId, deviceId, TYPE_HISTORY);
    }

    public static void clearBatteryBadgeCount(String userId, String deviceId) {
        clear(userId, deviceId, TYPE_BATTERY);
    }

    /**
     * Removes rows of every type for this user and lock.
     */
    public static void removeSesameNotification(String userId, String deviceId) {
        new QueryExecutor<>(new EntityQuery<>(new DeleteQuery(), SesameNotification.class),
                SesameNotificationInfo.userIdColumn.eq(userId), SesameNotificationInfo.deviceIdColumn.eq(deviceId)).execute();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
