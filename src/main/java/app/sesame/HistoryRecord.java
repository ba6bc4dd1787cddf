package app.sesame;

import java.util.Arrays;

/**
 * One history record read from the lock (22 bytes): year since 2000, month with the command or
 * flags in its high nibble, day, hour, minute, second, then the 16-byte MD5 access id of the
 * user who acted.
 */
public final class HistoryRecord {
    public final int year, month, day, hour, minute, second;
    public final int cmdOrFlags;
    public final byte[] userIdMd5;

    public HistoryRecord(byte[] value) {
        this.year = value[0] & 0xff;
        this.month = value[1] & 0x0f;
        this.cmdOrFlags = (value[1] & 0xf0) >> 4;
        this.day = value[2] & 0xff;
        this.hour = value[3] & 0xff;
        this.minute = value[4] & 0xff;
        this.second = value[5] & 0xff;
        this.userIdMd5 = Arrays.copyOfRange(value, 6, 22);
    }
}
