/*
 * Runnable carrying a SessionCallback, a string and a Bundle, which SessionCallback posts for
 * signed results. The class also holds signCommand, which lays out a device command and signs it
 * with HMAC-SHA256 keyed by the device password. The device's CounterState supplies the counter,
 * either read as is or taken and advanced, so the flag decides whether a call consumes a counter
 * value.
 */
package app.sesame;

import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

    public final class PayloadFilter implements Runnable {

        final SessionCallback sessionCallback;
        final String signature;
        final Bundle bundle;

        PayloadFilter(SessionCallback cb, String sig, Bundle bun) {
            sessionCallback = cb;
            signature = sig;
            bundle = bun;
        }

        @Override
        public final void run() {
        }

        public PayloadFilter() {
            this(null, null, null);
        }

        // Layout: [HMAC-SHA256 (32)][id][token][counter][code][payload], signed over everything after the HMAC.
        public static byte[] signCommand(int code, byte[] payload, SesameDevice2 device, boolean peekCounter) {
            // A null device or a null state returns null before any counter is read or advanced.
            if (device != null && device.state != null) {
                int counter;
                // Peeking reads currentCount and changes nothing. Otherwise nextCount is used and
                // then incremented: nextCount 7 signs with 7 and leaves 8. The increment stands
                // even if signing fails later.
                if (peekCounter) {
                    counter = device.state == null ? 0 : device.state.currentCount;
                } else if (device.state == null) {
                    counter = 0;
                } else {
                    CounterState state = device.state;
                    counter = state.nextCount;
                    state.nextCount++;
                }
                // 59 = 32 HMAC + 4 counter + 1 code + 22 shared by id and token, so accessKey plus
                // lastAdvBytes must total 22. A 10-byte payload gives 69 bytes.
                int length = (payload == null ? 0 : payload.length) + 59;
                byte codeByte = (byte) code;
                ByteBuffer buffer = ByteBuffer.allocate(length);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Leaves the first 32 bytes zero for the HMAC, which is computed later over
                // everything that follows.
                buffer.position(32);
                buffer.put(device.accessKey);
                if (device.lastAdvBytes == null) {
                    buffer.put(new byte[0]);
                } else {
                    buffer.put(device.lastAdvBytes);
                }
                // Little-endian int: counter 7 is written as 07 00 00 00.
                buffer.putInt(counter);
                buffer.put(codeByte);
                if (payload != null) {
                    buffer.put(payload);
                }
                try {
                    Key secretKey = new SecretKeySpec(device.devicePassword, "HmacSHA256");
                    Mac mac = Mac.getInstance(secretKey.getAlgorithm());
                    mac.init(secretKey);
                    // Signs bytes 32 up to length, including any zero gap left when accessKey and
                    // lastAdvBytes total less than 22. The 32-byte HMAC-SHA256 output then exactly
                    // fills the reserved prefix at position 0.
                    byte[] hmac = mac.doFinal(Arrays.copyOfRange(buffer.array(), 32, length));
                    buffer.position(0);
                    buffer.put(hmac);
                    return buffer.array();
                } catch (Exception e) {
                    Logger.error("SesameGattCmdBuilder", "sign: ", e);
                    return null;
                }
            }
            return null;
        }
    }
