package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.DialogInterface;

import co.elvotor.sesame.home.LaunchingActivity;

/**
 * The server no longer accepts the session (error 1320): the user is told, signed out and sent to
 * sign in again.
 */
final class SessionHelper {
    private SessionHelper() {
    }

    static void handleExpired(final Activity activity) {
        DialogFactory.show(activity, activity.getString(R.string.dialog_title_warning),
                activity.getString(R.string.sign_in_again), activity.getString(R.string.button_ok), null,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AppState.Holder.logout();
                        activity.finish();
                        LaunchingActivity.start(activity);
                    }
                });
    }
}
