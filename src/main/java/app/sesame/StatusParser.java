package app.sesame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The lock's ILOCK status, little-endian: byte 0 status code (1 done, 2 busy, others errors),
 * byte 1 flags (battery), bytes 2–3 angle, byte 4 user count, bytes 5–6 history count.
 */
public final class StatusParser {
    public byte statusCode;
    public int flags;
    public int angle;
    public int userCount;
    public int historyCount;

    /**
     * Null when the data is shorter than 7 bytes.
     */
    public static StatusParser parse(byte[] data) {
        if (data == null || data.length < 7) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        StatusParser status = new StatusParser();
        status.statusCode = buffer.get();
        status.flags = buffer.get() & 0xFF;
        status.angle = buffer.getShort();
        status.userCount = buffer.get() & 0xFF;
        status.historyCount = buffer.getShort() & 0xFFFF;
        return status;
    }
}
