package app.sesame;

/**
 * A screen that shows the app's pending-work bar; the application asks it to show the bar again
 * when the screen resumes or the network changes.
 */
public interface DialogHost {
    void refreshDialog();
}
