/*
 * Collects the code for the second step of account deletion in a dialog, then waits for the
 * outcome on the event bus. Each press of the delete button registers a new AccountHelper as a
 * subscriber and starts the deletion with the typed code. That subscriber reacts only to the
 * ResultEvent with request code 1574 and unregisters itself when it arrives. On success it signs
 * out and restarts at the launch screen; on failure it shows the server's error.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import co.elvotor.sesame.home.LaunchingActivity;

/**
 * The second step of deleting the account: the code the server mailed is entered, the account is
 * deleted (1574), and the user is signed out to the start screen.
 */
public final class AccountHelper {
    private final Activity activity;

    private AccountHelper(Activity activity) {
        this.activity = activity;
    }

    /** The deletion code has been mailed; asks for it. */
    static void onDeleted(final Activity activity) {
        final EditText codeField = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_account_code_title)
                .setMessage(R.string.delete_account_code_message)
                .setView(codeField)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The subscriber is registered before deleteAccount runs, so a result
                        // posted at once still finds it.
                        EventBus.getDefault().register(new AccountHelper(activity));
                        // Surrounding spaces are trimmed from the code before it is sent.
                        AppState.Holder.deleteAccount(codeField.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        // Other procedure events and other request codes return early and leave the subscriber
        // registered.
        if (!(event instanceof ResultEvent) || ((ResultEvent) event).requestCode != 1574) {
            return;
        }
        // Unregistering first means a later result with code 1574 reaches no stale helper.
        EventBus.getDefault().unregister(this);
        ResultEvent result = (ResultEvent) event;
        if (result.success) {
            // Logout comes before the activity finishes and the launch screen is started.
            AppState.Holder.logout();
            activity.finish();
            LaunchingActivity.start(activity);
        } else {
            DialogFactory.showError(activity, activity.getString(R.string.delete_account_code_title),
                    result.errorCode, result.errorMessage, "");
        }
    }
}
