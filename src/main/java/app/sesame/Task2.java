package app.sesame;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.util.Log;

/**
 * A dialog button that launches something when clicked, then closes the dialog.
 */
public abstract class Task2 implements DialogInterface.OnClickListener {
    public abstract void launch();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            launch();
        } catch (ActivityNotFoundException e) {
            Log.e("DialogRedirect", "Failed to start resolution intent", e);
        } finally {
            dialog.dismiss();
        }
    }
}
