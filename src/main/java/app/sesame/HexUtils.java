/*
 * Converts between bytes and hexadecimal text. Every byte-to-hex name delegates to toHex, and
 * every hex-to-byte name delegates to fromHex. fromHex removes ':' and '-' before decoding, and
 * text that still isn't hex is turned into its 16-byte MD5 digest. Dates are formatted and parsed
 * with the server's UTC pattern, using a fresh formatter for each call. Small null-tolerant string
 * comparisons and location-to-text helpers complete the set.
 */
package app.sesame;

import android.location.Location;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hex and byte conversions, the server's date form, and the small string comparisons the code
 * shares. Hex text may carry ':' or '-' between bytes (Bluetooth addresses, UUIDs).
 */
public final class HexUtils {

    /**
     * Uppercase digits, so output such as "0A1B" always comes out in capitals.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // The server's timestamps: ISO 8601 in UTC, with milliseconds.
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private HexUtils() {
    }

    /**
     * A null array gives an empty string rather than an exception.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift undoes sign extension: byte 0xFF is -1, -1 >> 4 is still -1,
            // and & 0x0F turns it into 15, giving 'F'.
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    public static String toHexString(byte[] bytes) {
        return toHex(bytes);
    }

    public static String bytesToHex(byte[] bytes) {
        return toHex(bytes);
    }

    public static String encode(byte[] bytes) {
        return toHex(bytes);
    }

    public static String process(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * Passing null throws NullPointerException at hex.length().
     */
    public static byte[] fromHex(String hex) {
        StringBuilder digits = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (c != ':' && c != '-') {
                digits.append(c);
            }
        }
        // This test runs before the length check, so "abc" reaches the odd-length error, while any
        // text containing a non-hex character is hashed instead of failing.
        if (!digits.toString().matches("[0-9A-Fa-f]*")) {
            // A user id that is not hex (an e-mail address) stands on the lock as its 16-byte id.
            try {
                return MessageDigest.getInstance("MD5").digest(hex.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each byte takes two digits; after separators are removed, "1:23" leaves three digits and
        // is rejected.
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(digits.charAt(i * 2), 16);
            int low = Character.digit(digits.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            // Example: "a5" gives high 10 and low 5, so (10 << 4) | 5 is 165, which is stored as
            // the byte -91.
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    public static byte[] parseHex(String hex) {
        return fromHex(hex);
    }

    public static byte[] decode(String hex) {
        return fromHex(hex);
    }

    public static byte[] stringToBytes(String hex) {
        return fromHex(hex);
    }

    public static byte[] toBytes(String hex) {
        return fromHex(hex);
    }

    public static byte[] toHexBytes(String hex) {
        return fromHex(hex);
    }

    /**
     * The bytes of the hex text, last byte first.
     */
    public static byte[] decodeReversed(String hex) {
        // fromHex returns a new array, so reversing it in place changes nothing the caller passed
        // in; "01:02:03" comes back as {3, 2, 1}.
        byte[] bytes = fromHex(hex);
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
        return bytes;
    }

    /**
     * The MD5 digest of the text's UTF-8 bytes, in hex.
     */
    public static String md5Hex(String text) {
        try {
            // The same digest as the non-hex case of fromHex, but returned as 32 uppercase hex
            // digits.
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] asciiBytes(String text) {
        // Any character outside US-ASCII is encoded as '?' by the charset.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls count as equal; a null against a non-null never does.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isDistinct(String a, String b) {
        return !isEqual(a, b);
    }

    public static boolean matches(String a, String b) {
        return isEqual(a, b);
    }

    public static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    public static String formatTimestamp(long millis) {
        return dateFormat().format(new Date(millis));
    }

    public static String getTimestamp() {
        return formatTimestamp(System.currentTimeMillis());
    }

    public static Date parseDate(String text) throws ParseException {
        return dateFormat().parse(text);
    }

    public static String getLatitude(Location location) {
        // A missing fix gives an empty string in place of a coordinate.
        return location == null ? "" : String.valueOf(location.getLatitude());
    }

    public static String getLongitude(Location location) {
        return location == null ? "" : String.valueOf(location.getLongitude());
    }

    // SimpleDateFormat is not thread-safe, so each call gets its own.
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        // Without UTC, the literal 'Z' in the pattern would sit next to a local-time value.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
