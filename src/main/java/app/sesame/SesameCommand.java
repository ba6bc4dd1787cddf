package app.sesame;

public enum SesameCommand {

    CMD_READ_ILOCK_STATUS(512, "CMD_READ_ILOCK_STATUS"),
    CMD_READ_ILOCK_VALUE(513, "CMD_READ_ILOCK_VALUE"),
    CMD_READ_ILOCK_VERSION(514, "CMD_READ_ILOCK_VERSION"),
    CMD_READ_ILOCK_HISTORY(515, "CMD_READ_ILOCK_HISTORY"),
    CMD_READ_ILOCK_DATA(516, "CMD_READ_ILOCK_DATA");

    public final int code;
    public final String commandName;

    SesameCommand(int code, String name){
        this.code = code;
        this.commandName = name;
    }

    /**
     * Returns null for an unknown code; if two entries shared a code the later one would win.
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
