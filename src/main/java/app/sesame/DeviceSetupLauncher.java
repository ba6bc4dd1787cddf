/*
 * Asks in a dialog for a Wi-Fi network's name and password, then starts WifiConnectActivity with
 * those values for the given gateway. The fromSettings flag is handed on unchanged.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A Wi-Fi network that the scan does not list (a hidden one) is typed in by name and password,
 * then sent to the gateway like a listed one.
 */
final class DeviceSetupLauncher {
    private DeviceSetupLauncher() {
    }

    static void launch(final Activity activity, final String gatewayId, final boolean fromSettings) {
        // The fields are final locals so that the OK listener can read their text when the button
        // is pressed.
        final EditText ssidField = new EditText(activity);
        ssidField.setHint(R.string.hint_wifi_ssid);
        final EditText passwordField = new EditText(activity);
        passwordField.setHint(R.string.hint_password);
        // Plain text with the password variation, so the typed characters are masked.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(ssidField);
        layout.addView(passwordField);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.bt_select_wifi)
                .setView(layout)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the name is trimmed; the password is passed exactly as typed,
                        // surrounding spaces included.
                        String ssid = ssidField.getText().toString().trim();
                        // A blank or spaces-only name starts nothing, and the dialog still closes
                        // when the button is pressed.
                        if (!ssid.isEmpty()) {
                            WifiConnectActivity.start(activity, gatewayId, ssid,
                                    passwordField.getText().toString(), fromSettings);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
}
