/*
 * Enum pairing each command with a numeric id and a short string name: ids 1280 to 1282 cover
 * device check and registration, while 1291 and 1298 to 1301 cover guest and manager keys.
 */
package app.sesame;

public enum CommandType {
    CMD_CHECK_DEVICE(1280, "check_device"),
    CMD_DEVICE_REGISTER(1281, "dev_reg"),
    CMD_DEVICE_UNREGISTER(1282, "dev_unreg"),
    CMD_UPDATE_GUEST(1291, "edit_guest"),
    CMD_DISPATCH_GUEST_KEY(1298, "new_guest_key"),
    CMD_REVOKE_GUEST_KEY(1299, "revoked_guest_key"),
    CMD_DISPATCH_MANAGER_KEY(1300, "new_manager_key"),
    CMD_REVOKE_MANAGER_KEY(1301, "revoked_manager_key");

    public final String commandName;
    public final int commandId;

    private CommandType(int i, String str) {
        this.commandId = i;
        this.commandName = str;
    }
}
