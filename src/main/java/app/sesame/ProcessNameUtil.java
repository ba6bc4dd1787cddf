/*
 * Finds the current process name by reading the first line of /proc/<pid>/cmdline. The result is
 * cached in a static field once a read returns a non-null name.
 */
package app.sesame;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class ProcessNameUtil {
    private static String cachedName = null;
    private static final int myPid = android.os.Process.myPid();

    private static String readCmdline(int pid) {
        if (pid <= 0) {
            return null;
        }
        String s = null;
        BufferedReader reader = null;
        try {
            // Disk reads are allowed only while the file is opened. The previous StrictMode policy
            // is restored afterwards, even if opening throws.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
            try {
                reader = new BufferedReader(new FileReader(new StringBuilder(25).append("/proc/").append(pid).append("/cmdline").toString()));
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
            return reader.readLine().trim();
        } catch (IOException e) {
            // An I/O error returns null, which leaves the cache empty, so the next getProcessName
            // call reads the file again.
            return s;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    public static String getProcessName() {
        if (cachedName == null) {
            cachedName = readCmdline(myPid);
        }
        return cachedName;
    }
}
