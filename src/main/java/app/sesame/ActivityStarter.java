/*
 * Holds an intent, a host and a request code until launch() is called, which starts the activity
 * for a result; a null intent makes launch do nothing.
 */
package app.sesame;

import android.content.Intent;

final class ActivityStarter extends Task2 {
    private Intent intent;
    private ActivityHost activity;
    private int requestCode;

    ActivityStarter(Intent intent, ActivityHost activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void launch() {
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
