/*
 * Gathers the alert dialogs that the screens open, plus keyboard, screen-size and notice-bar
 * helpers. Every dialog method ends in the private eight-argument show. That method drops an empty
 * title or an empty negative button, falls back to the platform OK text for an empty positive
 * label, and shows the dialog only when the context is not a finishing activity. showError and
 * showDetail first build the message text, and the many alias methods further down only forward to
 * these. The nested listeners open system settings, the store page or the Bluetooth enable
 * request.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Builds and shows the app's alert dialogs, the progress bars and the keyboard and screen helpers
 * that the screens share.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * Shows a dialog with one button. A finishing activity gets no dialog; the dialog is still
     * returned so the caller can keep it.
     */
    public static AlertDialog show(Context context, String title, String message, String positiveText,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnDismissListener dismissListener) {
        // Passing null as the negative text means the private show adds no second button.
        return show(context, title, message, positiveText, positiveListener, null, null, dismissListener);
    }

    /** Shows a dialog with a positive and a negative button. */
    public static AlertDialog showConfirm(Context context, String title, String message,
                                          String positiveText, DialogInterface.OnClickListener positiveListener,
                                          String negativeText, DialogInterface.OnClickListener negativeListener) {
        // A null dismiss listener means the private show sets no dismiss listener on the builder.
        return show(context, title, message, positiveText, positiveListener, negativeText, negativeListener, null);
    }

    private static AlertDialog show(Context context, String title, String message,
                                    String positiveText, DialogInterface.OnClickListener positiveListener,
                                    String negativeText, DialogInterface.OnClickListener negativeListener,
                                    DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title leaves the dialog with no title area rather than an empty one.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // A null or empty positive label falls back to the platform's OK string, so every dialog
        // built here has at least one button to close it.
        builder.setPositiveButton(TextUtils.isEmpty(positiveText)
                ? context.getString(android.R.string.ok) : positiveText, positiveListener);
        // The negative button is added only when it has a label. Its listener may be null, and the
        // button then just closes the dialog.
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
        AlertDialog dialog = builder.create();
        // A context that is not an Activity always gets the dialog shown. For an Activity that is
        // finishing, the dialog is built and returned but not shown.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Shows a failed request: its message, or the generic error text when it has none, followed by
     * the error code.
     */
    public static AlertDialog showError(Context context, String title, int errorCode, String errorMessage,
                                        String buttonText) {
        // Example: code 500 with a null message gives the unknown-error text followed by " (500)",
        // and message "Timeout" gives "Timeout (500)". The code is always appended, even when it
        // is 0.
        String message = TextUtils.isEmpty(errorMessage)
                ? context.getString(R.string.dialog_msg_unknown_error) : errorMessage;
        // Both listeners are null, so the button only closes the dialog.
        return show(context, title, message + " (" + errorCode + ")", buttonText, null, null);
    }

    /** Shows a failure with its own heading above the message. */
    public static AlertDialog showDetail(Context context, String title, String heading, String message,
                                         String buttonText) {
        // Heading "Failed" and message "No reply" appear on two separate lines. An empty heading
        // leaves the message alone, and an empty message leaves the heading alone.
        String text = TextUtils.isEmpty(heading) ? message
                : TextUtils.isEmpty(message) ? heading : heading + "\n" + message;
        return show(context, title, text, buttonText, null, null);
    }

    /** The dialog for an action that needs the network while it is offline. */
    public static AlertDialog showOfflineDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        // There is no click listener; the caller reacts through dismissListener, which runs
        // however the dialog is closed.
        return show(context, context.getString(R.string.dialog_title_warning),
                context.getString(R.string.dialog_msg_network_required),
                context.getString(R.string.button_ok), null, dismissListener);
    }

    /** Dismisses the activity's progress bar. */
    public static void hideProgress(Activity activity) {
        // Its work is done by hideKeyboard, which closes the soft keyboard of the focused view.
        hideKeyboard(activity);
    }

    /** Refreshes the "please wait" bar of a DialogHost: shown until the XMPP login is through (state 4), then hidden. */
    public static void showSnackbar(Activity activity, Snackbar snackbar) {
        // Nothing happens for a null bar or a finishing activity.
        if (snackbar != null && !activity.isFinishing()) {
            // The XMPP sender's state is read on every call, so a call made after login hides a
            // bar that an earlier call showed.
            if (XmppSender.getInstance().state == 4) {
                snackbar.dismiss();
            } else {
                snackbar.show();
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard with, so nothing
        // is done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // Fills the point with the default display's width and height in pixels.
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    // The callers name the same dialogs under these names.

    public static AlertDialog showDialog(Context context, String title, String message, String positiveText,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnDismissListener dismissListener) {
        // One-button form: it forwards to show with the same six arguments.
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog showDialog(Context context, String title, String message, String positiveText,
                                         DialogInterface.OnClickListener positiveListener,
                                         String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Java picks this overload by its parameter types: a String and a listener after the
        // positive listener mean a second button.
        return showConfirm(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    public static AlertDialog showDialog(Context context, String title, int errorCode, String errorMessage,
                                         String buttonText) {
        // An int in second place selects the error form, which shows the message followed by the
        // code in parentheses.
        return showError(context, title, errorCode, errorMessage, buttonText);
    }

    public static AlertDialog showDialog(Context context, String title, String heading, String message,
                                         String buttonText) {
        // Four strings after the context select the heading-and-message form.
        return showDetail(context, title, heading, message, buttonText);
    }

    public static AlertDialog showDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        // A context and a dismiss listener alone select the offline dialog.
        return showOfflineDialog(context, dismissListener);
    }

    public static AlertDialog showAlert(Context context, String title, String message, String positiveText,
                                        DialogInterface.OnClickListener positiveListener,
                                        DialogInterface.OnDismissListener dismissListener) {
        // Like the alias methods after it, this builds the same one-button dialog as show under
        // another name.
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog showAlertDialog(Context context, String title, String message, String positiveText,
                                              DialogInterface.OnClickListener positiveListener,
                                              DialogInterface.OnDismissListener dismissListener) {
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog showAlertDialog(Context context, String title, int errorCode, String errorMessage,
                                              String buttonText) {
        return showError(context, title, errorCode, errorMessage, buttonText);
    }

    public static AlertDialog showAlertDialog(Context context, String title, String heading, String message,
                                              String buttonText) {
        return showDetail(context, title, heading, message, buttonText);
    }

    public static AlertDialog showMessage(Context context, String title, String message, String positiveText,
                                          DialogInterface.OnClickListener positiveListener,
                                          DialogInterface.OnDismissListener dismissListener) {
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog showMessageDialog(Context context, String title, String message, String positiveText,
                                                DialogInterface.OnClickListener positiveListener,
                                                DialogInterface.OnDismissListener dismissListener) {
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog create(Context context, String title, String message, String positiveText,
                                     DialogInterface.OnClickListener positiveListener,
                                     DialogInterface.OnDismissListener dismissListener) {
        // Despite its name, this shows the dialog as well as building it, unless the activity is
        // finishing.
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog createDialog(Context context, String title, String message, String positiveText,
                                           DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnDismissListener dismissListener) {
        // Shows the dialog too, just as create does.
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, String positiveText,
                                                DialogInterface.OnClickListener positiveListener,
                                                DialogInterface.OnDismissListener dismissListener) {
        // With six arguments this builds a single-button dialog exactly as show does; the
        // two-button form is the overload with negative text.
        return show(context, title, message, positiveText, positiveListener, dismissListener);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                String positiveText, DialogInterface.OnClickListener positiveListener,
                                                String negativeText, DialogInterface.OnClickListener negativeListener) {
        // The seven-argument form forwards to showConfirm and gets both buttons.
        return showConfirm(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    public static AlertDialog showConfirmation(Context context, String title, String message,
                                               String positiveText, DialogInterface.OnClickListener positiveListener,
                                               String negativeText, DialogInterface.OnClickListener negativeListener) {
        return showConfirm(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    public static AlertDialog showDialogWithButtons(Context context, String title, String message,
                                                    String positiveText, DialogInterface.OnClickListener positiveListener,
                                                    String negativeText, DialogInterface.OnClickListener negativeListener) {
        return showConfirm(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    public static AlertDialog showErrorDialog(Context context, String title, int errorCode, String errorMessage,
                                              String buttonText) {
        // The same error dialog as showError: the message or the generic text, followed by the
        // code.
        return showError(context, title, errorCode, errorMessage, buttonText);
    }

    public static AlertDialog showNoNetworkDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        // This and the next two aliases all give the same offline dialog as showOfflineDialog.
        return showOfflineDialog(context, dismissListener);
    }

    public static AlertDialog showNotConnected(Context context, DialogInterface.OnDismissListener dismissListener) {
        return showOfflineDialog(context, dismissListener);
    }

    public static AlertDialog showDismissDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        return showOfflineDialog(context, dismissListener);
    }

    public static void dismissDialogs(Activity activity) {
        // Forwards to hideProgress, so it likewise only hides the keyboard.
        hideProgress(activity);
    }

    public static void showNoticeBar(Activity activity, Snackbar snackbar) {
        // This and showProgressPopup refresh the notice bar exactly as showSnackbar does.
        showSnackbar(activity, snackbar);
    }

    public static void showProgressPopup(Activity activity, Snackbar snackbar) {
        showSnackbar(activity, snackbar);
    }

    public static Point getDisplaySize(Context context) {
        // Forwards to getScreenSize and returns the same default-display size.
        return getScreenSize(context);
    }

    /** Opens the app's page in the system settings. */
    public static final class ActionListener implements DialogInterface.OnClickListener {
        private final Context context;

        public ActionListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The package URI points the settings screen at this app's own details page.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            // NEW_TASK lets the screen start even when the context is not an Activity, which
            // Android requires for such contexts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Opens the Wi-Fi settings. */
    public static final class WifiDisabledListener implements DialogInterface.OnClickListener {
        private final Context context;

        public WifiDisabledListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Starts the Wi-Fi settings through the stored context, with no extra flags.
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /** Opens the app's store page, so an outdated app can be updated, and closes the screen. */
    public static final class UpdateListener implements DialogInterface.OnDismissListener {
        private final Activity activity;

        public UpdateListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The market: scheme asks a store app for this package's page.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
            // Starting the link with no app able to open it would throw ActivityNotFoundException.
            // In that case the store is skipped and only the finish follows.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            // Runs whether or not the store opened, so the screen is closed in both cases.
            activity.finish();
        }
    }

    /** Turns Bluetooth back on for another try. */
    public static final class RetryListener implements DialogInterface.OnClickListener {
        private final Context context;

        public RetryListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // getDefaultAdapter returns null on a device without Bluetooth. In that case, or when
            // Bluetooth is already on, the click does nothing.
            android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && !adapter.isEnabled()) {
                // The system asks the user to allow turning Bluetooth on; this listener does not
                // wait for the answer.
                Intent intent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
