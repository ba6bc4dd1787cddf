package app.sesame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Layout, little-endian: bytes 0–1 x unsigned, 2–3 y signed, 4–6 position in y,x,z order, 7 flags,
 * 8–9 count unsigned. Bytes after 9 are ignored.
 */
public final class DataParser {

   private Position3D position;

   public int x;
   public int y;
   public int flags;
   public int count;
   private double value;
   /** When this reading was taken (ms), set by the command that read it. */
   public long timestamp;

   private DataParser(final int x, final int y, final Position3D position,
                      final int flags, final int count, final double value) {
      this.x = x;
      this.y = y;
      this.position = position;
      this.flags = flags;
      this.count = count;
      this.value = value;
   }


   /**
    * Parses a little-endian reading of at least 10 bytes.
    *
    * @param data the raw byte reading.
    *
    * @return the parsed data, or {@code null} if the data is too short or not flagged as valid.
    */
   public static DataParser parseFromBytes(final byte[] data) {
      if (data == null) {
         return null;
      }

      if (data.length < 10) {
         Logger.log("IlockValue", "parseFromBytes length should grater than 9, invalid length: " +
               String.valueOf(data.length) + ", hexString: " + HexUtils.toHexString(data));
         return null;
      }

      final ByteBuffer buffer = ByteBuffer.wrap(data);
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      // The mask keeps x unsigned. For example, bytes 0x10 0x80 give 32784, not -32752.
      final int x = (int) buffer.getShort() & 0xFFFF;
      // y keeps its sign, so bytes 0xFF 0xFF give -1.
      final int y = (int) buffer.getShort();
      final Position3D position = new Position3D();
      position.y = buffer.get();
      position.x = buffer.get();
      position.z = buffer.get();
      final int flags = buffer.get() & 0xFF;
      final int count = (int) buffer.getShort() & 0xFFFF;

      final double value = Units.toVolts(x);

      // Valid only if flag bit 0 is set and x is non-zero. Otherwise the result is null even after
      // a full read.
      if ((flags & 1) > 0 && x != 0) {
         return new DataParser(x, y, position, flags, count, value);
      } else {
         return null;
      }
   }

   public final void setTimestamp(final long timestamp) {
      this.timestamp = timestamp;
   }

   public final static class Position3D {
      public byte y;
      public byte x;
      public byte z;

      @Override
      public final String toString() {
         return "{ x=" + this.y + "; y=" + this.x + "; z=" + this.z + "}";
      }
   }

}
