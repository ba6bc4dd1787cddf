package app.sesame;

import co.elvotor.sesame.model.UserData;

/**
 * The SesameUserData columns that UserData's finders test: uuidColumn holds the lock's device id,
 * idColumn the user's server id (UserData's UUID), userIdColumn the email.
 */
public final class UserDataColumns {
    public static final ColumnProperty<String> uuidColumn = new ColumnProperty<>(UserData.class, "deviceId");
    public static final ColumnProperty<String> idColumn = new ColumnProperty<>(UserData.class, "userId");
    public static final ColumnProperty<String> userIdColumn = new ColumnProperty<>(UserData.class, "email");
    public static final ColumnProperty<String> userIdMd5Column = new ColumnProperty<>(UserData.class, "userIdMd5");
    public static final ColumnProperty<Integer> permissionColumn = new ColumnProperty<>(UserData.class, "permission");
    public static final ColumnProperty<String> periodColumn = new ColumnProperty<>(UserData.class, "period");
    public static final ColumnProperty<Long> priorityColumn = new ColumnProperty<>(UserData.class, "priority");

    private UserDataColumns() {
    }
}
