/*
 * Asks for the password of a scanned Wi-Fi network and hands it to WifiConnectActivity. start
 * packs the gateway id, ScanResult and settings flag into the intent, and onCreate reads them
 * back, closing the screen if one is missing. The connect button is enabled only while the field
 * has text. A click checks the password length against the network's security type before moving
 * on. finish and start add matching close and open transitions.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.support.design.widget.TextInputLayout;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class WifiPasswordActivity extends BaseActivity implements LayoutProvider {
    private static final String TAG = "WifiPasswordActivity";
    private TextView connectButton;
    private boolean fromSettings;
    private String gatewayId;
    private String password;
    private EditText passwordInput;
    private TextInputLayout passwordLayout;
    private ScanResult scanResult;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Named reference to this activity for the anonymous listeners below, which read and write
        // its fields.
        WifiPasswordActivity activity = this;
        setTitle(R.string.activity_password);
        Bundle extras = getIntent().getExtras();
        // Missing extras, a null or empty gatewayId, or a missing ScanResult each end the screen
        // before any view is touched; the overridden finish still plays the close transition.
        if (extras == null) {
            finish();
            return;
        }
        this.gatewayId = extras.getString("gatewayId");
        if (this.gatewayId == null || this.gatewayId.isEmpty()) {
            finish();
            return;
        }
        this.scanResult = (ScanResult) extras.getParcelable("scanResult");
        if (this.scanResult == null) {
            finish();
            return;
        }
        // The key is "fromSetting", the same key start writes.
        this.fromSettings = extras.getBoolean("fromSetting", false);
        ((TextView) findViewById(R.id.tv_ssid_hint)).setText(getString(R.string.text_wifi_password_hint_formatted, new Object[]{this.scanResult.SSID}));
        this.passwordLayout = (TextInputLayout) findViewById(R.id.til_wifi_password);
        this.passwordInput = (EditText) findViewById(R.id.et_wifi_password);
        this.passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit, so the button follows whether the field is empty.
            public void afterTextChanged(Editable s) {
                activity.updateConnectButton();
            }
        });
        this.connectButton = (TextView) findViewById(R.id.tv_connect);
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean isCorrect = true;
                activity.password = activity.passwordInput.getText().toString();
                // The security type comes from substrings of the capabilities string. WEP keys
                // must be 5 or 13 characters, while WPA and WPA2 passphrases must be 8 to 63.
                if (activity.scanResult.capabilities.contains("WEP")) {
                    if (activity.password.length() == 5 || activity.password.length() == 13) {
                        activity.passwordLayout.setError(null);
                    } else {
                        isCorrect = false;
                        activity.passwordLayout.setError(activity.getString(R.string.error_wifi_password_invalid_wep));
                    }
                } else if (activity.scanResult.capabilities.contains("WPA2")) {
                    if (activity.password.length() < 8 || activity.password.length() > 63) {
                        isCorrect = false;
                        activity.passwordLayout.setError(activity.getString(R.string.error_wifi_password_invalid_wpa2));
                    } else {
                        activity.passwordLayout.setError(null);
                    }
                } else if (activity.scanResult.capabilities.contains("WPA")) {
                    if (activity.password.length() < 8 || activity.password.length() > 63) {
                        isCorrect = false;
                        activity.passwordLayout.setError(activity.getString(R.string.error_wifi_password_invalid_wpa));
                    } else {
                        activity.passwordLayout.setError(null);
                    }
                }
                Logger.d(WifiPasswordActivity.TAG, "isCorrect: " + isCorrect);
                if (isCorrect) {
                    WifiConnectActivity.start(activity, activity.gatewayId, activity.scanResult.SSID, activity.password, activity.fromSettings);
                }
            }
        });
        // Sets the button's state once, before any edit has happened.
        updateConnectButton();
        this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // 6 is the IME "done" action
                if (id == 6 && activity.connectButton.isEnabled()) {
                    activity.connectButton.performClick();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
    }

    public final int getLayoutResId() {
        return R.layout.activity_wifi_password;
    }

    private void updateConnectButton() {
        boolean enabled;
        if (this.passwordInput.getText().length() > 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        this.connectButton.setClickable(enabled);
        this.connectButton.setEnabled(enabled);
    }

    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_close_transition_enter, R.anim.activity_close_transition_exit);
    }

    public static void start(Activity activity, String gatewayId, ScanResult scanResult, boolean fromSettings) {
        Intent intent = new Intent(activity, WifiPasswordActivity.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.putExtra("scanResult", scanResult);
        intent.putExtra("fromSetting", fromSettings);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_open_transition_enter, R.anim.activity_open_transition_exit);
    }
}
