package app.sesame;

import android.os.Handler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An OutputStream that discards what is written and only counts the bytes,
 * in total and per key.
 */
final class TrafficCounterStream extends OutputStream implements KeySetter {
    private final Handler handler;

    /**
     * The key that written bytes are currently counted for.
     */
    private SnackbarTask currentKey;

    /**
     * Total number of bytes written for all keys.
     */
    int bytesWritten;

    /**
     * Accounts for progress made solely for a particular key.
     */
    private ProgressReporter currentCounter;

    /**
     * Mapping of keys -> associated progress.
     */
    final Map<SnackbarTask, ProgressReporter> countersByKey = new HashMap<SnackbarTask, ProgressReporter>();

    TrafficCounterStream(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setKey(SnackbarTask key) {
        currentKey = key;
        currentCounter = key != null ? countersByKey.get(key) : null;
    }

    /**
     * The first write for a key creates its counter lazily and stores it in the map, so later
     * setKey calls find it. A null key is also stored under null.
     */
    void addBytes(long delta) {
        if (currentCounter == null) {
            currentCounter = new ProgressReporter(handler, currentKey);
            countersByKey.put(currentKey, currentCounter);
        }
        // Per-key byte totals accumulate in lastReportedTime.
        currentCounter.lastReportedTime += delta;

        // The total is an int, while delta is a long, so the compound assignment narrows it and
        // can wrap past Integer.MAX_VALUE.
        bytesWritten += delta;
    }

    @Override
    public void write(byte[] buffer) {
        addBytes(buffer.length);
    }

    /**
     * Only the count is used and the bytes are never read, so offset is ignored.
     */
    @Override
    public void write(byte[] buffer, int offset, int count) {
        addBytes(count);
    }

    @Override
    public void write(int oneByte) {
        addBytes(1);
    }
}
