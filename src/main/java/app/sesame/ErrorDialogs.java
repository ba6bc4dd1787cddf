/*
 * Builds an AlertDialog for a Play services status code, taking its texts from ErrorStrings and
 * its button from IntentLauncher.
 */
package app.sesame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Shows the dialog for a Play services status, with a button opening its resolution when there
 * is one.
 */
final class ErrorDialogs {
    private ErrorDialogs() {
    }

    static boolean showErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        // Status 0 needs no dialog, so nothing is shown and false is returned. Any other code
        // shows a dialog and returns true.
        if (errorCode == 0) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(ErrorStrings.getMessage(activity, errorCode));
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        Intent intent = GooglePlayServicesUtil2.getResolutionIntent(activity, errorCode, "d");
        // With no resolution intent the dialog has only its message. Cancelling it still reaches
        // cancelListener when one was given.
        if (intent != null) {
            builder.setPositiveButton(ErrorStrings.getButtonText(activity, errorCode), new IntentLauncher(intent, activity, requestCode));
        }
        builder.create().show();
        return true;
    }
}
