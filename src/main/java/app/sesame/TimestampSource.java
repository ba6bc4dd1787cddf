package app.sesame;

/**
 * An object that can give a timestamp.
 */
public interface TimestampSource {
    /**
     * Returns a time in milliseconds.
     */
    long getTimeMillis();
}
