package app.sesame;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Bits packed least significant first: bit n is bit (n % 8) of byte n / 8. Writing appends at
 * position and grows the buffer as needed; reading takes bits from bitPosition on.
 */
public final class BitBuffer {
    public ByteBuffer buffer;
    /** Bits written so far. */
    public int position;
    /** Bits the buffer holds. */
    public int bitLength;
    /** Bits read so far. */
    public int bitPosition;

    /**
     * Appends the low count bits of value.
     */
    public BitBuffer write(int value, int count) {
        ensureCapacity(position + count);
        for (int i = 0; i < count; i++) {
            int bit = position + i;
            int index = bit >> 3;
            byte b = buffer.get(index);
            if (((value >> i) & 1) != 0) {
                b |= (byte) (1 << (bit & 7));
            } else {
                b &= (byte) ~(1 << (bit & 7));
            }
            buffer.put(index, b);
        }
        position += count;
        return this;
    }

    /**
     * Appends the first count bits of bytes, byte by byte.
     */
    public BitBuffer writeBytes(byte[] bytes, int count) {
        int written = 0;
        for (int i = 0; written < count; i++) {
            int n = Math.min(8, count - written);
            write(bytes[i] & 0xFF, n);
            written += n;
        }
        return this;
    }

    /**
     * Reads the next count bits (at most 32) as an int, the first bit read being the lowest.
     */
    public int read(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = bitPosition + i;
            if ((buffer.get(bit >> 3) >> (bit & 7) & 1) != 0) {
                value |= 1 << i;
            }
        }
        bitPosition += count;
        return value;
    }

    /**
     * The bytes written, the last one padded with zero bits.
     */
    public byte[] toBytes() {
        byte[] out = new byte[(position + 7) >> 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = buffer.get(i);
        }
        return out;
    }

    private void ensureCapacity(int bits) {
        int bytes = (bits + 7) >> 3;
        if (buffer == null) {
            buffer = ByteBuffer.allocate(bytes);
        } else if (buffer.capacity() < bytes) {
            byte[] old = new byte[buffer.capacity()];
            for (int i = 0; i < old.length; i++) {
                old[i] = buffer.get(i);
            }
            buffer = ByteBuffer.wrap(Arrays.copyOf(old, bytes)).order(buffer.order());
        }
        bitLength = Math.max(bitLength, buffer.capacity() << 3);
    }
}
