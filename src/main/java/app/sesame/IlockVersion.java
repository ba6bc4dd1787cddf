package app.sesame;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The lock's version record: the firmware date (year since 2000, month, day) and the lock's
 * clock, in the layout the set-time command writes (year since 2000, month, day, hour, minute,
 * second, day of week).
 */
public final class IlockVersion {
    /** Firmware date as "yyyy-M-dd", the form isVersionAfter and isVersionBefore compare. */
    public String version;
    /** The lock's clock, UTC. */
    public Calendar date;

    /**
     * Returns null when the record is shorter than its 10 bytes.
     */
    public static IlockVersion parse(byte[] bytes) {
        if (bytes == null || bytes.length < 10) {
            return null;
        }
        IlockVersion v = new IlockVersion();
        v.version = String.format("%d-%d-%02d", 2000 + (bytes[0] & 0xff), bytes[1] & 0xff, bytes[2] & 0xff);
        v.date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        v.date.clear();
        v.date.set(2000 + (bytes[3] & 0xff), (bytes[4] & 0xff) - 1, bytes[5] & 0xff, bytes[6] & 0xff, bytes[7] & 0xff, bytes[8] & 0xff);
        return v;
    }
}
