/*
 * Runnable carrying a SessionCallback, a string and a Bundle, which SessionCallback posts when an
 * HMAC result arrives. The class also holds static byte helpers: array concatenation, UTF-8
 * encoding and building an HMAC-SHA512 Mac that is already initialised with a key.
 */
package app.sesame;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HmacTask implements Runnable {

        final SessionCallback sessionCallback;
        final String data;
        final Bundle bundle;

        static {
            toUtf8Bytes("Sync-AES_256_CBC-HMAC256");
        }

        HmacTask(SessionCallback cb, String dat, Bundle bun) {
            sessionCallback = cb;
            data = dat;
            bundle = bun;
        }

        @Override
        public final void run() {
        }

        public HmacTask() {
            this(null, null, null);
        }

        /**
         * Sizes the result once from all lengths, copies first with Arrays.copyOf (zero-padded to
         * the total), then fills in the rest in order: [1,2] with [3] and [4,5] gives [1,2,3,4,5].
         * With no rest arrays it returns a plain copy of first.
         */
        public static byte[] concatArrays(byte[] first, byte[]... rest) {
            int totalLength = first.length;
            for (byte[] array : rest) {
                totalLength += array.length;
            }
            byte[] result = Arrays.copyOf(first, totalLength);
            int offset = first.length;
            for (byte[] array : rest) {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
            return result;
        }

        /**
         * Returns null only if UTF-8 is unsupported, which the Java platform rules out because
         * every implementation must support it.
         */
        private static byte[] toUtf8Bytes(String str)
        {
            try
            {
                return str.getBytes("UTF-8");
            }
            catch(UnsupportedEncodingException ignored){}
            return null;
        }

        /**
         * Returns the Mac already initialised with the key, so callers can feed data straight
         * away; algorithm and key exceptions are printed rather than thrown.
         */
        public static Mac createHmacSha512(byte[] key)
        {
            Mac hmacSha512 = null;
            SecretKeySpec keySpec = null;
            try
            {
                hmacSha512 = Mac.getInstance("hmacSHA512");
            }
            catch(NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            try
            {
                // an empty key is replaced by 64 zero bytes
                if(key.length == 0)
                    key = new byte[64];
                // SecretKeySpec rejects an empty byte array with IllegalArgumentException, and the
                // substitution above keeps this line from reaching that case.
                keySpec = new SecretKeySpec(key, "HmacSHA512");
                hmacSha512.init(keySpec);
            }
            catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            return hmacSha512;
        }

    }
