/*
 * Opens and closes android.os.Trace sections only on API 18 or later, where Trace exists; on older
 * devices both methods do nothing.
 */
package app.sesame;

import android.os.Build;
import android.os.Trace;

public final class TraceCompat {
    public static void beginSection(String str) {
        if (Build.VERSION.SDK_INT >= 18) {
            Trace.beginSection(str);
        }
    }

    public static void endSection() {
        if (Build.VERSION.SDK_INT >= 18) {
            Trace.endSection();
        }
    }
}
