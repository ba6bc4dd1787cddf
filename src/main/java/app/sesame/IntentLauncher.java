package app.sesame;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity for result
 * from a background task
 */
final class IntentLauncher extends Task2 {

    private Activity activity;
    private Intent intent;
    private int requestCode;

    // help start activities
    // from background tasks
    IntentLauncher(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void launch() {
        // Only the intent is checked; the activity is assumed to be non-null.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
