/*
 * Shows the signed-in user's owned Sesame locks that are not yet linked to one gateway, and tries
 * to keep a Bluetooth connection to that gateway while the screen is visible. A caller launches it
 * with a gateway id through start. onCreate fills the list, and onResume registers for EventBus
 * events and starts a connection attempt. Gateway broadcasts and connect results then either
 * re-run that attempt or spend a shared retry budget, and the screen closes with a toast when the
 * budget runs out. Tapping a row opens the next linking step. A successful result from that step
 * is passed back to the caller.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.elvotor.sesame.model.SesameData;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GatewayLinkSesameActivity extends BaseActivity implements LayoutProvider {

    private static final String TAG = "GatewayLinkSesameActivity";

    /**
     * Number of extra connect attempts allowed after failed connect results before the screen
     * gives up.
     */
    private static final int TRY_TO_CONNECT_COUNT = 5;

    private TextView titleView;
    private TextView subtitleView;
    private ContentView statusView;
    private DeviceAdapter adapter;
    private String gatewayId;
    /**
     * Remaining retry budget. It is reset to the full count when a connect starts or succeeds, and
     * forced to 0 when Bluetooth is unavailable so the next failure closes the screen.
     */
    private int reconnectCount = TRY_TO_CONNECT_COUNT;

    /**
     * Started through the fragment, so the result arrives in that fragment's onActivityResult with
     * request code 601 rather than in the host activity.
     */
    public static void start(Fragment fragment, String gatewayId) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, GatewayLinkSesameActivity.class);
        intent.putExtra("gatewayId", gatewayId);
        fragment.startActivityForResult(intent, 601);
        activity.overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_gateway_link_sesame;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.navigation_gateway_title);

        statusView = (ContentView) findViewById(R.id.progress_layout_marker);

        Bundle bundle = getIntent().getExtras();
        // Without extras or a non-empty gateway id there is nothing to link, so the screen closes
        // at once.
        if (bundle == null) {
            finish();
            return;
        }

        gatewayId = bundle.getString("gatewayId");
        if (gatewayId == null || gatewayId.isEmpty()) {
            finish();
            return;
        }

        // setup view
        titleView = (TextView) findViewById(R.id.link_status_title);
        subtitleView = (TextView) findViewById(R.id.link_status_subtitle);
        ListView listView = (ListView) findViewById(R.id.device_list);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);

        // setup adapter
        adapter.devices.clear();
        for (SesameData sesame : SesameData.getOwnedSesameDataList()) {
            Logger.log();
            if (!sesame.enableGateway()) {
                adapter.devices.add(sesame);
            }
        }

        if (adapter.isEmpty()) {
            titleView.setText(R.string.gateway_all_linked_sesame_hint);
            subtitleView.setText(R.string.gateway_connect_status_hint);
        } else {
            titleView.setText(R.string.gateway_support_sesame_hint);
            subtitleView.setText(R.string.gateway_select_status_hint);
        }
        adapter.notifyDataSetChanged();

        // show status
        if (GatewayManager.getInstance().getGateway(gatewayId) == null) {
            return;
        }
        if (!GatewayManager.getInstance().getGateway(gatewayId).isConnecting()) {
            statusView.post(statusView.showRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume[+], gatewayId: " + gatewayId);

        // Guarded because onResume runs on every return to the screen. Pairing this with onPause
        // means events only arrive while the screen is in front.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // connect gateway
        refreshConnectionState();
    }

    /**
     * Acts only for a known gateway that is not already connecting, and only when its permission
     * is 0. If connectBt starts, the budget resets. If it fails with BLE available, nothing
     * happens until a connect result event arrives. If BLE is unavailable, the budget is zeroed
     * and the fail path closes the screen.
     */
    private void refreshConnectionState() {
        GatewayDevice gateway = GatewayManager.getInstance().getGateway(gatewayId);
        if (gateway == null) {
            return;
        }

        if (!gateway.isConnecting()) {
            boolean isOwner = gateway.gatewayData.getPermission() == 0;

            if (isOwner) {
                if (gateway.connectBt()) {
                    reconnectCount = TRY_TO_CONNECT_COUNT;
                } else {
                    if (gateway.isBleAvailable()) {
                        // wait for the connect result event
                    } else {
                        reconnectCount = 0;
                        handleConnectGatewayFail();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause[+]");

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread, so the handlers below can touch views and finish the activity
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        Logger.log(TAG, "onMessageEvent[+], event:" + event.code);

        switch (event.code) {
            // Events with code 1796 are cast to GatewayEvent; only a broadcast for this screen's
            // gateway re-runs the connection check.
            case 1796:
                GatewayEvent gatewayBroadcast = (GatewayEvent) event;
                Logger.log();
                if (gatewayBroadcast.gatewayId.equals(gatewayId)) {
                    refreshConnectionState();
                }
                break;
            case 1291:
                ConnectResultEvent result = (ConnectResultEvent) event;
                Logger.log(TAG, "onMessageEvent[+], result:" + result.success);

                // The gateway may not be known to GatewayManager when a connect result arrives,
                // so its state is only logged when it is present.
                GatewayDevice logGateway = GatewayManager.getInstance().getGateway(gatewayId);
                Logger.log(TAG, "onMessageEvent[+], deviceAddress:" + result.deviceId + ", state: " + (logGateway == null ? "null" : StateLabels.stateName(logGateway.getBtState())));

                // Results for other devices are logged above but otherwise ignored.
                if (!result.deviceId.equals(gatewayId)) {
                    break;
                }

                if (result.success) {
                    handleConnectGatewaySuccess();
                } else {
                    handleConnectGatewayFail();
                }
                break;
            default:
                break;
        }
    }

    private void handleConnectGatewaySuccess() {
        Logger.log(TAG, "handleConnectGatewaySuccess[+], gatewayId: " + gatewayId);

        // A success restores the full budget so later drops get the same number of retries, then
        // hides the status view.
        reconnectCount = TRY_TO_CONNECT_COUNT;
        statusView.post(statusView.hideRunnable);
    }

    /**
     * Each failed result spends one retry. With a budget of 5, five failures trigger five new
     * attempts, and the sixth failure finds 0, shows the toast and finishes. The recursive call
     * runs with the count already 0, so it always takes the else branch and never nests deeper.
     */
    private void handleConnectGatewayFail() {
        Logger.log(TAG, "handleConnectGatewayFail[+], gatewayId: " + gatewayId);

        Logger.log(TAG, "handleConnectGatewayFail[+], mReconnectCount: " + reconnectCount);
        if (reconnectCount > 0) {
            reconnectCount--;
            DeviceState gateway = GatewayManager.getInstance().getGateway(gatewayId);
            if (!gateway.connectBt()) {
                if (gateway.isBleAvailable()) {
                    // wait for the connect result event
                } else {
                    reconnectCount = 0;
                    handleConnectGatewayFail();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.gateway_view_token_invalid), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Only request 603 with RESULT_OK is handled: this screen reports OK to its own caller and
     * closes. Any other request or result leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 603:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Every close path, including the early exits in onCreate, uses the same slide transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.no_anim);
    }

    /**
     * Backs the device list and handles taps on its rows.
     */
    final class DeviceAdapter extends BaseAdapter implements View.OnClickListener {

        // A list of devices to store.
        List<SesameData> devices = new ArrayList<>();

        private DeviceAdapter() {
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused. The tag is rewritten on every bind so onClick always reads
            // the id of the lock currently shown.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_gateway_sesame_device, parent, false);
            }
            TextView textView = (TextView) view.findViewById(R.id.device_name);
            SesameData sesame = devices.get(position);
            textView.setText(sesame.getDeviceName());
            view.setTag(sesame.getDeviceId());
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View view) {
            // Network is checked before the lock, so with no network the user only sees the
            // network dialog.
            if (!NetUtilities.isNetworkAvailable(GatewayLinkSesameActivity.this)) {
                DialogFactory.showDialog(GatewayLinkSesameActivity.this,
                        getString(R.string.network_error_message),
                        getString(R.string.network_error_message_2),
                        getString(R.string.general_got_it), null, null);
                return;
            }

            String deviceId = (String) view.getTag();
            // Looked up by the row's tag; the cast assumes the registry holds a SesameDevice2 for
            // this id. An unknown or Bluetooth-unavailable lock gets the offline dialog instead of
            // the next step.
            SesameDevice2 device = (SesameDevice2) DeviceRegistry.getInstance().getDevice(deviceId);
            if (device != null && device.isBleAvailable()) {
                GatewayNavigator.start(GatewayLinkSesameActivity.this, gatewayId, deviceId);
            } else {
                DialogFactory.showDialog(GatewayLinkSesameActivity.this,
                        getString(R.string.sesame_offline_toast),
                        getString(R.string.gateway_select_status_hint),
                        getString(R.string.general_got_it), null, null);
            }
        }
    }
}
