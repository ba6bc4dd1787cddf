/*
 * Runnable carrying a SessionCallback, a code, a Uri, a peek flag and a Bundle, which
 * SessionCallback posts for Uri results. The class also holds an in-place byte-array reversal
 * helper.
 */
package app.sesame;

import android.net.Uri;
import android.os.Bundle;

public final class ReverseBytesTask implements Runnable {

        final SessionCallback sessionCallback;
        final int code;
        final Uri uri;
        final boolean peekCounter;
        final Bundle bundle;

        ReverseBytesTask(SessionCallback cb, int co, Uri u, boolean peek, Bundle bun) {
            sessionCallback = cb;
            code = co;
            uri = u;
            peekCounter = peek;
            bundle = bun;
        }

        @Override
        public final void run() {
        }

        public ReverseBytesTask() {
            this(null, 0, null, false, null);
        }

        /**
         * Reverses in place by swapping ends toward the centre: [1,2,3,4] becomes [4,3,2,1], and
         * with an odd length the middle byte stays put. Null returns at once; an empty array
         * starts with j = -1, so nothing is swapped.
         */
        public static void reverseBytes(byte[] buffer) {
            if (buffer == null)
                return;

            int size = buffer.length;

            if (buffer != null) {
                int middle = Math.min(buffer.length, size) - 1;
                int i = 0;
                int j = middle;
                for (byte b = 0; j > i; j--, i++) {
                    b = buffer[j];
                    buffer[j] = buffer[i];
                    buffer[i] = (byte)b;
                }
            }
        }
    }
