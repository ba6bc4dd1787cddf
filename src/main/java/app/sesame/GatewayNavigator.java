/*
 * Runs a single link request between a gateway and a Sesame. The ids arrive as intent extras, and
 * the names are shown from stored records. The request goes out as soon as the screen is created.
 * The base class waits for result event 1293 and calls onDone on success; onDone sets RESULT_OK,
 * refetches the lock's record and shows a dialog that closes the screen.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;

/**
 * Links a Sesame to a gateway, so the lock can be worked from afar through the gateway, and shows
 * the outcome.
 */
public class GatewayNavigator extends GatewayRequestActivity implements DeviceAware {
    private String gatewayId;
    private String deviceId;

    public GatewayNavigator() {
        // 1293 is the event code the base class waits for; other codes are ignored.
        super(R.string.title_link_sesame, 1293);
    }

    public static void start(Activity activity, String gatewayId, String deviceId) {
        Intent intent = new Intent(activity, GatewayNavigator.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.putExtra("deviceId", deviceId);
        // Request code 603 lets the calling activity tell this result apart from its other
        // results.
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
        // When either record is missing, the raw id is shown in place of its name.
        GatewayData gateway = GatewayData.getGatewayData(gatewayId);
        SesameData sesame = SesameData.getSesameData(deviceId);
        ((TextView) findViewById(R.id.link_gateway_name)).setText(gateway == null ? gatewayId : gateway.getGatewayName());
        ((TextView) findViewById(R.id.link_sesame_name)).setText(sesame == null ? deviceId : sesame.getDeviceName());
        // The request is sent during onCreate, so opening the screen is itself the link action.
        sendRequest((ContentView) findViewById(R.id.link_progress));
    }

    @Override
    protected boolean send(GatewayManager gateways) {
        // A false return makes the base class show the not-connected dialog instead of the
        // progress view.
        return gateways.linkSesame(gatewayId, deviceId);
    }

    /** 1293 ends the link. */
    @Override
    protected void onDone() {
        // The caller gets RESULT_OK once the dialog is dismissed and the activity finishes.
        setResult(RESULT_OK);
        // the lock's record now names the gateway and its common name, which its MQTT messages carry
        AppState.Holder.getInstance().fetchDevice(SesameData.getSesameData(deviceId).getUUID());
        DialogFactory.show(this, getString(R.string.title_link_sesame),
                getString(R.string.msg_link_sesame_done), getString(R.string.button_ok), null,
                new FinishListener());
    }
}
