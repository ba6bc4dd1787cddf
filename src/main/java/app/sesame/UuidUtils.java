package app.sesame;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * UUIDs as they travel in an advertisement, least significant byte first: 2 bytes for a 16-bit
 * and 4 bytes for a 32-bit Bluetooth base UUID, 16 bytes for any other.
 */
public final class UuidUtils {
    private static final long BASE_LSB = 0x800000805F9B34FBL;

    private UuidUtils() {
    }

    public static byte[] toBytes(ParcelUuid parcelUuid) {
        UUID uuid = parcelUuid.getUuid();
        long msb = uuid.getMostSignificantBits();
        boolean base = uuid.getLeastSignificantBits() == BASE_LSB && (msb & 0xFFFFFFFFL) == 0x00001000L;
        long shortValue = msb >>> 32;
        if (base && shortValue <= 0xFFFFL) {
            return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) shortValue).array();
        }
        if (base) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) shortValue).array();
        }
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(msb).array();
    }
}
