/*
 * Lists the lock and gateway commands, each pairing a numeric code with its name, and finds a
 * command by its code.
 */
package app.sesame;

public enum SesameCommand {

    CMD_READ_ILOCK_STATUS(512, "CMD_READ_ILOCK_STATUS"),
    CMD_READ_ILOCK_VALUE(513, "CMD_READ_ILOCK_VALUE"),
    CMD_READ_ILOCK_VERSION(514, "CMD_READ_ILOCK_VERSION"),
    CMD_READ_ILOCK_HISTORY(515, "CMD_READ_ILOCK_HISTORY"),
    CMD_READ_ILOCK_DATA(516, "CMD_READ_ILOCK_DATA"),
    // MQTT message types of the gateway; 242 and up travel unsigned, except 246
    CMD_SESAME_INFO(242, "CMD_SESAME_INFO"),
    CMD_DISCONNECT(244, "CMD_DISCONNECT"),
    CMD_READ_CHARA(245, "CMD_READ_CHARA"),
    CMD_WRITE_CHARA(246, "CMD_WRITE_CHARA"),
    CMD_TERMINATE_HUB(247, "CMD_TERMINATE_HUB"),
    CMD_GATEWAY_STATUS(248, "CMD_GATEWAY_STATUS"),
    CMD_GET_SESAMES(249, "CMD_GET_SESAMES"),
    CMD_SET_SESAME(250, "CMD_SET_SESAME");

    public final int code;
    public final String commandName;

    SesameCommand(int code, String name){
        this.code = code;
        this.commandName = name;
    }

    /**
     * Scans every value and returns the last one whose code matches, or null when none does. For
     * example, 246 gives CMD_WRITE_CHARA and 600 gives null.
     */
    public static SesameCommand fromCode(int code){
        SesameCommand command = null;
        for (SesameCommand v : values()){
            if (v.code == code) {
                command = v;
            }
        }
        return command;
    }
}
