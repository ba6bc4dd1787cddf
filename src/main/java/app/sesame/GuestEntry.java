package app.sesame;

/**
 * One 5-byte guest period entry: the weekdays (bit 0 Sunday to bit 6 Saturday), then the start
 * and the end of the allowed time as hour and minute. A new entry allows every day, all day.
 */
public final class GuestEntry {
    public byte[] head = {(byte) 0x7f};
    public byte[] middle = {0, 0};
    public byte[] tail = {23, 59};
}
