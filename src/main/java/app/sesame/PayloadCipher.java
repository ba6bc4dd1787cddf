/*
 * Runnable carrying a SessionCallback, an int code and a Bundle, which SessionCallback posts for
 * gateway results. The class also holds a static builder for gateway command bytes.
 */
package app.sesame;

import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PayloadCipher implements Runnable {

        final SessionCallback sessionCallback;
        final int code;
        final Bundle bundle;

        PayloadCipher(SessionCallback cb, int co, Bundle bun) {
            sessionCallback = cb;
            code = co;
            bundle = bun;
        }

        @Override
        public final void run() {
        }

        public PayloadCipher() {
            this(null, 0, null);
        }

        /**
         * Returns null when gateway is null. Code 797, logged as the write-signature code, copies
         * payload to the start of a fixed 96-byte zero-filled buffer, so a longer payload throws
         * BufferOverflowException. Any other code yields its low byte followed by the payload:
         * code 5 with {9,8} gives {5,9,8}, and code 0x105 also starts with 5.
         */
        public static byte[] buildGatewayCommand(int code, byte[] payload, GatewayDevice gateway) {
            Logger.debug("GatewayGattCmdBuilder", "buildCommand[+], code:".concat(String.valueOf(code)));
            if (gateway == null) {
                Logger.debug("GatewayGattCmdBuilder", "buildCommand[-], gateway is null...");
                return null;
            }
            if (code == 797) {
                Logger.debug("GatewayGattCmdBuilder", "buildCommand[+], GW_GATT_CODE_WRITE_SIG.");
                ByteBuffer buffer = ByteBuffer.allocate(96);
                // Byte order only affects multi-byte puts; every put here writes single bytes or
                // arrays, so the output is the same either way.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put(payload);
                return buffer.array();
            }
            // other codes: one code byte followed by the payload
            byte codeByte = (byte) code;
            return payload != null ? ByteBuffer.allocate(payload.length + 1).order(ByteOrder.LITTLE_ENDIAN).put(codeByte).put(payload).array()
                    : ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(codeByte).array();
        }
    }
