/*
 * start opens the screen with the gateway id, network name, password and origin flag as extras.
 * onCreate reads them back, shows the network name and begins the request; send passes them to the
 * GatewayManager. onDone confirms success in a dialog, and dismissing it either opens the gateway
 * on the main screen or simply closes this screen.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import co.elvotor.sesame.home.LandingActivity;

/**
 * Sends the chosen Wi-Fi network and its password (empty for an open network) to the gateway and
 * waits for the gateway to take it.
 */
public class WifiConnectActivity extends GatewayRequestActivity {
    private String gatewayId;
    private boolean fromSettings;
    private String ssid;
    private String password;

    public WifiConnectActivity() {
        super(R.string.title_wifi_setup, 1295);
    }

    public static void start(Activity activity, String gatewayId, String ssid, String password, boolean fromSettings) {
        Intent intent = new Intent(activity, WifiConnectActivity.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.putExtra("ssid", ssid);
        intent.putExtra("password", password);
        // The key is spelled "fromSetting"; onCreate reads the same spelling, so both have to
        // change together.
        intent.putExtra("fromSetting", fromSettings);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_wifi_connect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_wifi_setup);
        Intent intent = getIntent();
        gatewayId = intent.getStringExtra("gatewayId");
        // Defaults to false, so an intent without this extra counts as first setup and ends on the
        // main screen.
        fromSettings = intent.getBooleanExtra("fromSetting", false);
        ssid = intent.getStringExtra("ssid");
        password = intent.getStringExtra("password");
        ((TextView) findViewById(R.id.wifi_connect_ssid)).setText(ssid);
        // The fields are filled before this call because send reads gatewayId, ssid and password.
        sendRequest((ContentView) findViewById(R.id.wifi_connect_progress));
    }

    @Override
    protected boolean send(GatewayManager gateways) {
        // A null password is sent as an empty string, which is the form used for an open network.
        return gateways.resetGateWifiSSIDWithPassword(gatewayId, ssid, password == null ? "" : password);
    }

    /** 1295 ends the Wi-Fi setup on the gateway. */
    @Override
    protected void onDone() {
        DialogFactory.show(this, getString(R.string.title_wifi_setup),
                getString(R.string.msg_wifi_setup_done), getString(R.string.button_ok), null,
                new DoneListener());
    }

    /** Back to the gateway settings, or to the gateway on the main screen during first setup. */
    private final class DoneListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Opened from the settings, the screen just closes and returns there; during first
            // setup it goes to the gateway on the main screen first.
            if (!fromSettings) {
                LandingActivity.startForDeviceType(WifiConnectActivity.this, gatewayId);
            }
            // Runs in both cases, so this screen always leaves the back stack once the dialog is
            // dismissed.
            finish();
        }
    }
}
