/*
 * Gives the app a random id made on the first start. The first call writes a random UUID to a file
 * in the app's files directory if the file is not there yet. It then reads the whole file back and
 * caches the text in a static field, so later calls skip the disk.
 */
package app.sesame;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made on the first start and kept in a file, so it stays the same for as long as the
 * app is installed.
 */
public final class InstallationId {
    private static final String FILE_NAME = "INSTALLATION";
    private static String id;

    private InstallationId() {
    }

    /**
     * Synchronized so that concurrent first calls in this process write the file at most once and
     * all get the same id.
     */
    public static synchronized String get(Context context) {
        if (id == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            try {
                // An existing file is never rewritten, so the id survives restarts until the app's
                // data is removed.
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                }
                RandomAccessFile in = new RandomAccessFile(file, "r");
                try {
                    // Reads the file whole, sizing the buffer from its length.
                    byte[] bytes = new byte[(int) in.length()];
                    in.readFully(bytes);
                    id = new String(bytes, StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Wraps I/O failures unchecked, so callers get an exception instead of a null id.
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
