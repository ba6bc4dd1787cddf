/*
 * Task whose launch starts the stored intent for a result from the stored fragment with its
 * request code; a null intent makes launch do nothing.
 */
package app.sesame;

import android.content.Intent;
import android.support.v4.app.Fragment;

final class StartActivityTask extends Task2 {
    private Intent intent;
    private Fragment fragment;

    StartActivityTask(Intent intent, Fragment fragment, int requestCode) {
        this.intent = intent;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public final void launch() {
        if (this.intent != null) {
            this.fragment.startActivityForResult(this.intent, this.requestCode);
        }

    }

    private int requestCode;
}
