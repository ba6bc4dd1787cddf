package app.sesame;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A queue of byte records kept in one file: each record is a 4-byte big-endian length followed
 * by its bytes, appended at the end.
 */
public final class QueueFile implements Closeable {
    private final RandomAccessFile raf;

    public QueueFile(File file) throws IOException {
        raf = new RandomAccessFile(file, "rw");
    }

    /**
     * Appends the first count bytes of data as one record.
     */
    public synchronized void add(byte[] data, int count) throws IOException {
        raf.seek(raf.length());
        raf.writeInt(count);
        raf.write(data, 0, count);
    }

    /** Bytes the records take in the file, length fields included. */
    public synchronized int usedBytes() {
        try {
            return (int) raf.length();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean isEmpty() {
        return usedBytes() == 0;
    }

    @Override
    public synchronized void close() throws IOException {
        raf.close();
    }
}
