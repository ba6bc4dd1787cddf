package app.sesame;

/**
 * Schedules the snackbars shown one after another.
 */
final class SnackbarManager {
    private SnackbarManager() {
    }

    /** What a snackbar is told by the manager. */
    interface Callback2 {
    }
}
