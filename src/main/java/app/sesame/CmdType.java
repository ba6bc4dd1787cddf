/*
 * Command types, each pairing a numeric code with a label; codeByte keeps only the low eight bits,
 * so CMD_CREATE's 2305 (0x901) becomes 1.
 */
package app.sesame;

public enum CmdType {
    CMD_CREATE(2305, "CMD_CREATE"),
    CMD_READ(2306, "CMD_READ"),
    CMD_UPDATE(2307, "CMD_UPDATE"),
    CMD_DELETE(2308, "CMD_DELETE"),
    CMD_INSTRUCT(2309, "CMD_INSTRUCT"),
    CMD_RESPONSE(2310, "CMD_RESPONSE"),
    CMD_PUBLISH(2311, "CMD_PUBLISH");

    private byte codeByte;
    public final int code;
    private String label;

    private CmdType(int code, String label) {
        this.code = code;
        this.codeByte = (byte) code;
        this.label = label;
    }
}
