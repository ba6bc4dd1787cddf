package app.sesame;

/**
 * The Android log under one tag, as TaggedLogger holds it.
 */
public final class LogWrapper {
    private final String tag;

    public LogWrapper(String tag) {
        this.tag = tag;
    }
}
