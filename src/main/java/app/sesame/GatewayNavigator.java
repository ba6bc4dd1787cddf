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

import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;

/**
 * Links a Sesame to a gateway, so the lock can be worked from afar through the gateway, and shows
 * the outcome.
 */
public class GatewayNavigator extends BaseActivity implements DeviceAware {
    private String gatewayId;
    private String deviceId;
    private ContentView progressView;

    public static void start(Activity activity, String gatewayId, String deviceId) {
        Intent intent = new Intent(activity, GatewayNavigator.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.putExtra("deviceId", deviceId);
        activity.startActivityForResult(intent, 603);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_gateway_link;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_link_sesame);
        gatewayId = getIntent().getStringExtra("gatewayId");
        deviceId = getIntent().getStringExtra("deviceId");
        GatewayData gateway = GatewayData.getGatewayData(gatewayId);
        SesameData sesame = SesameData.getSesameData(deviceId);
        ((TextView) findViewById(R.id.link_gateway_name)).setText(gateway == null ? gatewayId : gateway.getGatewayName());
        ((TextView) findViewById(R.id.link_sesame_name)).setText(sesame == null ? deviceId : sesame.getDeviceName());
        progressView = findViewById(R.id.link_progress);
        EventBus.getDefault().register(this);
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        if (GatewayManager.instance.linkSesame(gatewayId, deviceId)) {
            progressView.post(progressView.showRunnable);
        } else {
            DialogFactory.show(this, getString(R.string.title_link_sesame),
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

    /** 1293 ends the link. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code != 1293) {
            return;
        }
        progressView.post(progressView.hideRunnable);
        ConnectResultEvent result = (ConnectResultEvent) event;
        if (result.success) {
            setResult(RESULT_OK);
            DialogFactory.show(this, getString(R.string.title_link_sesame),
                    getString(R.string.msg_link_sesame_done), getString(R.string.button_ok), null,
                    new FinishListener());
        } else {
            DialogFactory.showError(this, getString(R.string.title_link_sesame), result.errorCode,
                    result.errorMessage, "");
        }
    }

    private final class FinishListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    }
}
