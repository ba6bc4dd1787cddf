/*
 * Assembles byte packets for device commands. buildPacket picks an item payload, and wrap signs it
 * unless the type passes through. frame or signPacket then prepend an 8-byte header of timestamp,
 * sequence, type, length and flag. The static sequence counter is shared by frame and signPacket,
 * so headers from both draw on one counter.
 */
package app.sesame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MqttPacketBuilder {
  private static int sequence = 0;

  /**
   * Types 242 and up, except 246, go out as the raw data with the flag clear. All other types are
   * signed via PayloadFilter.signCommand, and only sub 304 sets the encrypt flag.
   */
  public static byte[] wrap(int type, int sub, byte[] data, SesameDevice2 sesame) {
    byte[] payload;
    boolean encrypt;
    if (type >= 242 && type != 246) {
      payload = data;
      encrypt = false;
    } else {
      // For deviceId AABBCCDDEEFF the reordered string is FFEEDDCCBBAA; a null id or one that is
      // not 12 characters long stores null instead.
      String mac = sesame.deviceId;
      // Byte-reversed form of the 12-hex-digit device address
      sesame.lastAdvBytes =
          (mac == null || mac.length() != 12)
              ? null
              : HexUtils.hexToBytes(
                  String.format(
                      "%c%c%c%c%c%c%c%c%c%c%c%c",
                      Character.valueOf(mac.charAt(10)),
                      Character.valueOf(mac.charAt(11)),
                      Character.valueOf(mac.charAt(8)),
                      Character.valueOf(mac.charAt(9)),
                      Character.valueOf(mac.charAt(6)),
                      Character.valueOf(mac.charAt(7)),
                      Character.valueOf(mac.charAt(4)),
                      Character.valueOf(mac.charAt(5)),
                      Character.valueOf(mac.charAt(2)),
                      Character.valueOf(mac.charAt(3)),
                      Character.valueOf(mac.charAt(0)),
                      Character.valueOf(mac.charAt(1))));
      // The last argument is true only when the device data reports permission level 2.
      payload =
          PayloadFilter.signCommand(sub, data, sesame, sesame.getSesameData().getPermission() == 2);
      encrypt = sub == 304;
    }
    return frame(type, payload, encrypt);
  }

  public static byte[] buildPacket(int cmdType, int itemCode, SesameDevice2 sesame) {
    byte[] itemPayload = null;
    // Item codes 512, 513, 514 and 516 each carry one 2-byte short (27, 24, 30 and 32) in native
    // byte order. Code 515 produces no packet, and any other code sends the header alone.
    switch (itemCode) {
      case 512:
        {
          ByteBuffer bb = ByteBuffer.allocate(2);
          bb.order(ByteOrder.nativeOrder());
          bb.putShort((short) 27);
          itemPayload = bb.array();
          break;
        }
      case 513:
        {
          ByteBuffer bb2 = ByteBuffer.allocate(2);
          bb2.order(ByteOrder.nativeOrder());
          bb2.putShort((short) 24);
          itemPayload = bb2.array();
          break;
        }
      case 514:
        {
          ByteBuffer bb3 = ByteBuffer.allocate(2);
          bb3.order(ByteOrder.nativeOrder());
          bb3.putShort((short) 30);
          itemPayload = bb3.array();
          break;
        }
      case 515:
        return null;
      case 516:
        {
          ByteBuffer bb4 = ByteBuffer.allocate(2);
          bb4.order(ByteOrder.nativeOrder());
          bb4.putShort((short) 32);
          itemPayload = bb4.array();
          break;
        }
    }
    // The 6 extra bytes hold the device id, so deviceId must decode to exactly 6 bytes; a longer
    // id overflows the buffer.
    ByteBuffer hdr = ByteBuffer.allocate((itemPayload == null ? 0 : itemPayload.length) + 6);
    hdr.order(ByteOrder.LITTLE_ENDIAN);
    hdr.put(HexUtils.hexToBytes(sesame.deviceId));
    if (itemPayload != null) {
      hdr.put(itemPayload);
    }
    // Sub 0 is passed, so the encrypt flag in the frame stays clear.
    return wrap(cmdType, 0, hdr.array(), sesame);
  }

  public static byte[] transform(int type, byte[] data, GatewayDevice gateway) {
    // Unlike wrap, this also returns type 246 unchanged.
    return type >= 242 ? data : PayloadCipher.buildGatewayCommand(0, data, gateway);
  }

  public static byte[] frame(int type, byte[] data, boolean encrypt) {
    byte itemCode = (byte) type;
    ByteBuffer buf = ByteBuffer.allocate((data == null ? 0 : data.length) + 8);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    // The header is little-endian: 4-byte Unix seconds, a sequence byte, the low byte of type, a
    // length byte and a flag byte. For example, 3 data bytes give an 11-byte packet with length 3.
    buf.putInt((int) (System.currentTimeMillis() / 1000));
    // The counter is incremented before use, so the first packet carries 1, and only its low 8
    // bits are written.
    sequence++;
    buf.put((byte) sequence);
    buf.put(itemCode);
    buf.put((byte) (data == null ? 0 : data.length));
    buf.put(encrypt ? (byte) 1 : (byte) 0);
    if (data != null) {
      buf.put(data);
    }
    return buf.array();
  }

  public static byte[] signPacket(int type, byte[] data, String mac, byte[] appId) {
    byte itemCode = (byte) type;
    int dataLen = data == null ? 0 : data.length;
    ByteBuffer pkt = ByteBuffer.allocate(dataLen + 8 + 32);
    pkt.order(ByteOrder.LITTLE_ENDIAN);

    pkt.putInt((int) (System.currentTimeMillis() / 1000));
    sequence++;
    pkt.put((byte) sequence);
    pkt.put(itemCode);
    // The length field counts the data plus the 32-byte HMAC-SHA256 tag; for example, 10 data
    // bytes give length 42 and a 50-byte packet.
    pkt.put((byte) (dataLen + 32));
    pkt.put((byte) 0);

    // Signed input is the address string bytes, the 8-byte header, then the data; the buffer is
    // sized to the address string bytes.
    byte[] macBytes = mac.getBytes();
    // mac.getBytes() uses the platform default charset, which fixes the length of this prefix.
    ByteBuffer toSign = ByteBuffer.allocate(dataLen + 8 + macBytes.length);
    toSign.order(ByteOrder.LITTLE_ENDIAN);
    toSign.put(macBytes);
    toSign.put(Arrays.copyOfRange(pkt.array(), 0, 8));
    if (data != null) toSign.put(data);

    try {
      // appId is the HMAC key. The tag over toSign is appended after the data, and any failure is
      // logged and yields null.
      Key keySpec = new SecretKeySpec(appId, "HmacSHA256");
      Mac mac2 = Mac.getInstance(keySpec.getAlgorithm());
      mac2.init(keySpec);
      if (data != null) pkt.put(data);
      pkt.put(mac2.doFinal(toSign.array()));
      return pkt.array();
    } catch (Exception e) {
      Logger.e("MqttCmdBuilder", "sign: ", e);
      return null;
    }
  }
}
