/*
 * Starts a stored intent from a stored context on click. If no activity handles the intent, the
 * failure is logged and the click does nothing more.
 */
package app.sesame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Opens the resolution of a Play services error when its button is tapped.
 */
final class ErrorClickListener implements View.OnClickListener {
    private final Context context;
    private final Intent intent;

    ErrorClickListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        try {
            this.context.startActivity(this.intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught here; any other exception from
            // startActivity propagates to the caller.
            Log.e("DeferredLifecycleHelper", "Failed to start resolution intent", e);
        }
    }
}
