package app.sesame;

import android.app.Activity;
import android.content.Intent;

/**
 * Where the login activity is started from, and whose activity it returns to.
 */
public final class ActivityLauncher {

    public interface Starter {
        void startActivityForResult(Intent intent, int requestCode);

        Activity getActivity();
    }
}
