package app.sesame;

/**
 * Commands written to the lock; the code is what the lock answers with in its status reply, and
 * its low byte is the code byte of the signed packet.
 */
public enum SesameCommand2 {
    CMD_LOCK(257, "CMD_LOCK"),
    CMD_UNLOCK(258, "CMD_UNLOCK"),
    CMD_SET_LOCK(273, "CMD_SET_LOCK"),
    CMD_SET_UNLOCK(274, "CMD_SET_UNLOCK"),
    CMD_CANCEL_SET(277, "CMD_CANCEL_SET"),
    CMD_RESET_TIMEOUT(288, "CMD_RESET_TIMEOUT"),
    CMD_SET_TIME(293, "CMD_SET_TIME"),
    CMD_LOAD_HISTORY(294, "CMD_LOAD_HISTORY"),
    CMD_REMOVE_HISTORY(295, "CMD_REMOVE_HISTORY"),
    CMD_AUTOLOCK_ON(296, "CMD_AUTOLOCK_ON"),
    CMD_AUTOLOCK_OFF(297, "CMD_AUTOLOCK_OFF"),
    CMD_AUTOLOCK_PERIOD(298, "CMD_AUTOLOCK_PERIOD"),
    CMD_ADD_USER(305, "CMD_ADD_USER"),
    CMD_REMOVE_USER(306, "CMD_REMOVE_USER"),
    CMD_CLEAR_USERS(307, "CMD_CLEAR_USERS"),
    CMD_SET_NAME(320, "CMD_SET_NAME"),
    CMD_CLEAR_PWR_RELOAD(321, "CMD_CLEAR_PWR_RELOAD"),
    CMD_SET_GUEST_PERIOD(322, "CMD_SET_GUEST_PERIOD"),
    CMD_ENABLE_DFU(385, "CMD_ENABLE_DFU"),
    CMD_LOAD_DATA(392, "CMD_LOAD_DATA");

    public final int code;
    public final String commandName;

    SesameCommand2(int code, String commandName) {
        this.code = code;
        this.commandName = commandName;
    }

    /**
     * Null for a code that is not a lock command.
     */
    public static SesameCommand2 fromCode(int code) {
        for (SesameCommand2 command : values()) {
            if (command.code == code) {
                return command;
            }
        }
        return null;
    }
}
