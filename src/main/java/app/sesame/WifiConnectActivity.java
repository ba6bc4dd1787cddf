package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import co.elvotor.sesame.home.LandingActivity;

/**
 * Sends the chosen Wi-Fi network and its password (empty for an open network) to the gateway and
 * waits for the gateway to take it.
 */
public class WifiConnectActivity extends BaseActivity {
    private String gatewayId;
    private boolean fromSettings;
    private ContentView progressView;

    public static void start(Activity activity, String gatewayId, String ssid, String password, boolean fromSettings) {
        Intent intent = new Intent(activity, WifiConnectActivity.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.putExtra("ssid", ssid);
        intent.putExtra("password", password);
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
        fromSettings = intent.getBooleanExtra("fromSetting", false);
        String ssid = intent.getStringExtra("ssid");
        String password = intent.getStringExtra("password");
        ((TextView) findViewById(R.id.wifi_connect_ssid)).setText(ssid);
        progressView = findViewById(R.id.wifi_connect_progress);
        EventBus.getDefault().register(this);
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        if (GatewayManager.instance.resetGateWifiSSIDWithPassword(gatewayId, ssid, password == null ? "" : password)) {
            progressView.post(progressView.showRunnable);
        } else {
            DialogFactory.show(this, getString(R.string.title_wifi_setup),
                    getString(R.string.msg_gateway_not_connected), getString(R.string.button_ok), null,
                    new FinishListener());
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /** 1295 ends the Wi-Fi setup on the gateway. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code != 1295) {
            return;
        }
        progressView.post(progressView.hideRunnable);
        ConnectResultEvent result = (ConnectResultEvent) event;
        if (result.success) {
            DialogFactory.show(this, getString(R.string.title_wifi_setup),
                    getString(R.string.msg_wifi_setup_done), getString(R.string.button_ok), null,
                    new DoneListener());
        } else {
            DialogFactory.showError(this, getString(R.string.title_wifi_setup), result.errorCode,
                    result.errorMessage, "");
        }
    }

    private final class FinishListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    }

    /** Back to the gateway settings, or to the gateway on the main screen during first setup. */
    private final class DoneListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!fromSettings) {
                LandingActivity.startForDeviceType(WifiConnectActivity.this, gatewayId);
            }
            finish();
        }
    }
}
