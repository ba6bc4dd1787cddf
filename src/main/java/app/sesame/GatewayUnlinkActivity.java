/*
 * Screen that unlinks a sesame device from a gateway, given both ids as intent extras. On resume
 * it registers for EventBus events, disconnects the sesame through DeviceStateMachineManager and
 * tries to start the gateway's Bluetooth link. Connection and unlink results then arrive in
 * onMessageEvent, which either spends a shared reconnectCount budget on retries or calls
 * unlinkGateway. Tapping the unlink button shows the progress view and tries the unlink at once;
 * if a device is not ready yet, a later connect-success event tries again. finish() reconnects the
 * sesame.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import co.elvotor.sesame.model.GatewayData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GatewayUnlinkActivity extends BaseActivity implements LayoutProvider {
    private static final String TAG = "GatewayUnlinkSesameActivity";
    private ContentView progressDialog;
    private View unlinkButton;

    private String gatewayId;
    private String deviceAddress;

    /**
     * Remaining automatic retries, shared by the sesame and gateway failure paths. It is refilled
     * to 5 on a successful connection or a started connectBt. It is set to 0 when a connect cannot
     * start and none is underway, so the next failure shows the error dialog.
     */
    private int reconnectCount = 5;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_gateway_unlink_sesame;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG,"GatewayUnlinkSesameActivity[+]");
        setTitle(R.string.BASIC_SCR_BUTTON_UNREGISTER);
        Bundle bundle = getIntent().getExtras();
        // With no extras there is nothing to unlink; finish() then skips reconnecting because
        // deviceAddress is still null.
        if (bundle == null) {
            finish();
            return;
        }

        gatewayId = bundle.getString("gatewayId");
        deviceAddress = bundle.getString("deviceAddress");
        // finish() only reconnects when deviceAddress is non-empty, so a missing gatewayId with a
        // valid address still reconnects that device.
        if (gatewayId == null
                || gatewayId.isEmpty()
                ||  deviceAddress == null
                || deviceAddress.isEmpty()) {
            finish();
            return;
        }

        // Replaces the title set above with the gateway's stored name.
        setTitle(GatewayData.getGatewayData(gatewayId).getGatewayName());
        progressDialog = findViewById(R.id.progress_dialog);
        unlinkButton = findViewById(R.id.unlink);
        // Show is posted first; unlinkGateway may post hide straight after if the network or a
        // device is unavailable.
        unlinkButton.setOnClickListener(v -> {
            progressDialog.post(progressDialog.showRunnable);
            unlinkGateway();
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG,"onResume[+]" + ", deviceAddress: " + deviceAddress + "gatewayId: " + gatewayId);
        // The guard matters because onResume runs on every return to the screen, and EventBus
        // throws when an already registered subscriber registers again; onPause unregisters, so
        // events only arrive while the screen is in front.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (SesameManager.instance == null){
            SesameManager.instance = new SesameManager();
        }

        if (SesameManager.instance == null){
            SesameManager.instance = new SesameManager();
        }
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        // The cast assumes the registry holds a SesameDevice2 under deviceAddress.
        SesameManager.instance.setSesame((SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress));
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }
        // After the sesame is disconnected, updateReconnectCount starts the gateway connection.
        DeviceStateMachineManager.instance.disconnect(deviceAddress);

        updateReconnectCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Procedure.ProcedureEvent event) {
        Logger.log(TAG,"onMessageEvent[+], event:" + event.code);
        switch (event.code) {
            // sesame connection result
            case 1281: {
                ConnectResultEvent eventMessage = (ConnectResultEvent) event;
                Logger.trace();

                if (SesameManager.instance == null){
                    SesameManager.instance = new SesameManager();
                }
                if (DeviceRegistry.instance == null) {
                    DeviceRegistry.instance = new DeviceRegistry();
                }
                StateLabels.stateName(((SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress)).getBtState());
                Logger.trace();

                if (SesameManager.instance == null){
                    SesameManager.instance = new SesameManager();
                }
                if (DeviceRegistry.instance == null) {
                    DeviceRegistry.instance = new DeviceRegistry();
                }
                // The device is looked up by the event's deviceId, not deviceAddress; a null or
                // not-ready device counts as a failure and spends one retry.
                DeviceState sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(eventMessage.deviceId);
                if (sesame != null && sesame.isAnyReady()) {
                    handleConnectSesameSuccess();
                } else {
                    handleConnectSesameFail();
                }
                break;
            }
            // gateway updated
            case 1796: {
                GatewayEvent eventMessage = (GatewayEvent) event;
                Logger.trace();
                // Only updates for this screen's gateway re-run the connection check.
                if (eventMessage.gatewayId.equals(gatewayId)){
                    updateReconnectCount();
                }

                break;
            }
            // gateway connection result
            case 1291: {
                ConnectResultEvent eventMessage = (ConnectResultEvent) event;
                Logger.log(TAG, "onMessageEvent[+], result:" + eventMessage.success);
                if (GatewayManager.instance ==null){
                    GatewayManager.instance = new GatewayManager();
                }
                // The gateway may not be known to GatewayManager, so its state is only logged when
                // it is present.
                GatewayDevice logGateway = GatewayManager.instance.getGateway(gatewayId);
                Logger.log(TAG, "onMessageEvent[+], deviceAddress:" + eventMessage.gatewayId + ", state: " + (logGateway == null ? "null" : StateLabels.stateName(logGateway.getBtState())));
                if (eventMessage.success) {
                    handleConnectGatewaySuccess();
                } else {
                    handleConnectGatewayFail();
                }
                break;
            }
            // unlink result
            case 1294: {
                ConnectResultEvent eventMessage = (ConnectResultEvent) event;
                // The result RESULT_OK reaches the fragment that used request code 602 in start();
                // finish() then reconnects the sesame.
                if (eventMessage.success) {
                    progressDialog.post(progressDialog.hideRunnable);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    if (DeviceStateMachineManager.instance == null) {
                        DeviceStateMachineManager.instance = new DeviceStateMachineManager();
                    }
                    // The sesame is reconnected at once, the error code and message from the event
                    // are shown, and dismissing the dialog finishes the screen.
                    DeviceStateMachineManager.instance.connect(deviceAddress);
                    progressDialog.post(progressDialog.hideRunnable);
                    DialogFactory.showDialog(this,
                            getString(2131689853),
                            eventMessage.errorCode,
                            eventMessage.errorMessage,
                            getString(2131689852))
                            .setOnDismissListener(new FinishOnDismissListener(GatewayUnlinkActivity.this));
                }
                break;
            }
        }
    }

    /**
     * Connects the gateway's Bluetooth only when the gateway is known, not ready and its
     * permission is 0. If connectBt starts, the budget goes back to 5. If it cannot start and
     * nothing is connecting, the budget is set to 0, so handleConnectGatewayFail shows the failure
     * dialog at once. Unknown, ready or nonzero-permission gateways change nothing.
     */
    private void updateReconnectCount(){
        if (GatewayManager.instance ==null){
            GatewayManager.instance = new GatewayManager();
        }
        GatewayDevice gateway = GatewayManager.instance.getGateway(gatewayId);
        if (gateway != null && !gateway.isAnyReady()) {
            boolean isNotInRefreshPeriod = gateway.gatewayData.getPermission() == 0;
            if (isNotInRefreshPeriod) {
                if (!gateway.connectBt()){
                    if (!gateway.isConnecting()) {
                        reconnectCount = 0;
                        handleConnectGatewayFail();
                    }
                }else{
                    reconnectCount = 5;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG,"onPause[+]");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void unlinkGateway() {
        // The no-network dialog has no dismiss action, so the screen stays open and the button can
        // be tapped again.
        if (!NetUtilities.isNetworkAvailable(this)) {
            progressDialog.post(progressDialog.hideRunnable);
            DialogFactory.showDialog(this,
                    getString(R.string.INNER_EXCEPTION_TITLE),
                    getString(R.string.INNER_EXCEPTION_NO_NETWORK),
                    getString(R.string.Dialog_OK),
                    null,
                    null);
            return;
        }
        if (GatewayManager.instance ==null){
            GatewayManager.instance = new GatewayManager();
        }
        DeviceState gateway = GatewayManager.instance.getGateway(gatewayId);
        if (SesameManager.instance == null){
            SesameManager.instance = new SesameManager();
        }
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        DeviceState sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress);
        // The request is sent only if the gateway is ready and the sesame is in any ready state.
        // If both are at least connecting, the progress view stays up with a waiting message and a
        // later success event calls this again. If either device is absent or idle, an error is
        // shown and dismissing it finishes the screen.
        if (gateway == null || !gateway.isReady()
                || sesame ==null || !sesame.isAnyReady()) {
            if (sesame != null && (sesame.isConnecting() || sesame.isAnyReady())
                    && gateway != null && (gateway.isConnecting() || gateway.isReady())) {
                progressDialog.setMessage(getString(R.string.Gateway_LOADING_UNREGISTER));
                progressDialog.post(progressDialog.showRunnable);
            } else {
                progressDialog.post(progressDialog.hideRunnable);
                DialogFactory.showDialog(this,
                        getString(R.string.title_save_error),
                        getString(R.string.Gateway_TEXT_UNREGISTER_ERROR),
                        getString(R.string.Dialog_OK),
                        null,
                        dialog -> finish()
                );
            }
            return;
        }

        // Both devices are ready, so the message switches to erasing before
        // GatewayManager.unlinkSesame is asked to unlink.
        progressDialog.setMessage(getString(R.string.Gateway_MESSAGE_ERASING_WI_FI_SETTINGS));
        progressDialog.post(progressDialog.showRunnable);
        if (GatewayManager.instance ==null){
            GatewayManager.instance = new GatewayManager();
        }
        GatewayManager.instance.unlinkSesame(gatewayId, deviceAddress);
    }

    /**
     * Any successful connection refills the budget and retries the unlink, which goes ahead only
     * once both devices are ready.
     */
    private void handleConnectSesameSuccess() {
        Logger.log(TAG,"handleConnectSesameSuccess[+]" + ", deviceAddress: " + deviceAddress + "gatewayId: " + gatewayId);
        reconnectCount = 5;
        unlinkGateway();
    }

    /**
     * Spends a retry without starting a new sesame connection itself. Starting from 5, five
     * failures bring the count to 0 and the sixth shows the connect-fail dialog, which finishes
     * the screen when dismissed.
     */
    private void handleConnectSesameFail() {
        Logger.log(TAG,"handleConnectSesameFail[+]" + ", deviceAddress: " + deviceAddress + "gatewayId: " + gatewayId);
        Logger.log(TAG,"handleConnectSesameFail[+], mReconnectCount: " + reconnectCount);
        if (reconnectCount > 0){
            reconnectCount--;
        }else{
            DialogFactory.showDialog(this,
                    getString(R.string.Dialog_TEXT_CONNECT_FAIL_TITLE),
                    getString(R.string.Dialog_TEXT_CONNECT_FAIL_MESSAGE),
                    getString(R.string.Dialog_OK),
                    null,
                    new ReconnectFailDismissListener(GatewayUnlinkActivity.this));
        }
    }

    private void handleConnectGatewaySuccess() {
        Logger.log(TAG,"handleConnectGatewaySuccess[+]" + ", deviceAddress: " + deviceAddress + "gatewayId: " + gatewayId);
        reconnectCount = 5;
        unlinkGateway();
    }

    /**
     * Spends one retry and calls connectBt again. If it cannot start and nothing is connecting,
     * the count drops to 0 and the next failure shows the dialog. Starting from 5 with each retry
     * starting, failures leave 4, 3, 2, 1, 0, and the sixth finishes the screen through
     * FinishOnDismissListener.
     */
    private void handleConnectGatewayFail() {
        Logger.log(TAG,"handleConnectGatewayFail[+]" + ", deviceAddress: " + deviceAddress + "gatewayId: " + gatewayId);
        Logger.log(TAG,"handleConnectGatewayFail[+], mReconnectCount: " + reconnectCount);
        if (reconnectCount > 0){
            reconnectCount--;
            if (GatewayManager.instance ==null){
                GatewayManager.instance = new GatewayManager();
            }
            GatewayDevice gateway = GatewayManager.instance.getGateway(gatewayId);
            if (!gateway.connectBt()){
                if (!gateway.isConnecting()) {
                    reconnectCount = 0;
                }
            }
        }else{
            DialogFactory.showDialog(this,
                    getString(R.string.GWSettings_TITLE_CONNECT_FAIL),
                    getString(R.string.GWSettings_MESSAGE_CONNECT_FAIL),
                    getString(R.string.Dialog_OK),
                    null,
                    new FinishOnDismissListener(GatewayUnlinkActivity.this)
            );
        }
    }

    /**
     * All close paths in this class end here; the device that onResume disconnected is reconnected
     * whenever an address was read.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.default_anim, R.anim.slide_down_anim);
        if (deviceAddress != null && !deviceAddress.isEmpty()){
            if (DeviceStateMachineManager.instance == null) {
                DeviceStateMachineManager.instance = new DeviceStateMachineManager();
            }
            DeviceStateMachineManager.instance.connect(deviceAddress);
        }
    }

    /**
     * Both ids travel as extras and the screen starts for a result with request code 602, which
     * the fragment can match when RESULT_OK comes back after an unlink.
     */
    public static void start(final Fragment fragment, final String gatewayId, final String deviceAddress) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, GatewayUnlinkActivity.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.putExtra("deviceAddress", deviceAddress);
        fragment.startActivityForResult(intent, 602);
        activity.overridePendingTransition(R.anim.slide_up_anim, 2130771989);
    }

}
