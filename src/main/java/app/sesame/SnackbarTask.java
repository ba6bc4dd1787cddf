package app.sesame;

/**
 * One queued request; its listener, when it is a ProgressListener, follows the upload progress.
 */
public class SnackbarTask {
    public Listener listener;

    /** Hears the outcome of a task. */
    public interface Listener {
    }

    /** A listener that also follows the progress of a task. */
    public interface ProgressListener extends Listener {
    }
}
