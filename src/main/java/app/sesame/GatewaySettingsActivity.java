/*
 * Shows a settings screen for one gateway, chosen by the "gatewayId" extra and looked up through
 * the shared GatewayManager instance, and keeps its buttons and labels in step with the gateway's
 * connection. onCreate wires the buttons and shows either the action buttons or a progress
 * overlay. onResume subscribes to EventBus and calls refreshConnection, and onPause unsubscribes,
 * so events arrive only while the screen is resumed. Connect results come in as ProcedureEvents
 * and route to updateGatewayView or handleConnectFailure, which share reconnectCount with
 * refreshConnection. Removal is started by RemoveGatewayListener, and a later event with code 1297
 * shows the result dialog.
 */
package app.sesame;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import co.elvotor.sesame.R;

public class GatewaySettingsActivity extends BaseActivity implements Marker2 {
    /**
     * Package-visible so RemoveGatewayListener can read it; set once in onCreate from the launch
     * extra.
     */
    String gatewayId;
    private GatewayDevice gateway;
    /**
     * Remaining reconnect attempts. refreshConnection sets it to 5 when connectBt returns true and
     * to 0 when no connection starts, and handleConnectFailure counts it down.
     */
    private int reconnectCount = 5;

    private ContentView loadingView;
    private View removeButton;
    private TextView stateText;
    private TextView nameText;
    private TextView statusText;
    private TextView versionText;
    private View unlockButton;
    private View resetButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.activity_title_gateway);

        // Missing extras, a missing or empty id, or an unknown gateway each close the screen
        // before any view is looked up, so the rest of onCreate can assume gateway is non-null.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        this.gatewayId = extras.getString("gatewayId");
        if(this.gatewayId == null || this.gatewayId.isEmpty()) {
            finish();
            return;
        }

        // GatewayManager.instance is created lazily here and at every other use in this document,
        // so whichever caller comes first builds it.
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        gateway = GatewayManager.instance.getGateway(this.gatewayId);
        if(gateway == null) {
            finish();
            return;
        }

        this.loadingView = findViewById(R.id.loading_view);
        this.nameText = findViewById(R.id.tv_user_nick);
        this.stateText = findViewById(R.id.tv_state);
        this.statusText = findViewById(R.id.tv_status);
        this.versionText = findViewById(R.id.tv_version);

        // Final local copy so the anonymous listeners below can reach the activity's fields.
        final GatewaySettingsActivity activity = this;
        this.resetButton = findViewById(R.id.bt_reset_gateway);
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GatewayResetter.reset(activity, activity.gatewayId);
            }
        });

        this.unlockButton = findViewById(R.id.bt_unlock);
        this.unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlock opens GatewayUnlockDialog only when isPermissionNone is true; otherwise
                // the tap just retries the connection.
                if (activity.gateway == null || !activity.gateway.isPermissionNone()) {
                    activity.refreshConnection();
                    return;
                }
                GatewayUnlockDialog.launch(activity, activity.gatewayId);
            }
        });

        this.removeButton = findViewById(R.id.bt_remove);
        this.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message dialog appears only for permission 0; for any other permission the
                // tap does nothing.
                if (activity.gateway != null && (activity.gateway.gatewayData.getPermission() == 0)) {
                    DialogFactory.showDialog(activity,
                            activity.getString(R.string.device_share_gateway_can_remove),
                            null,
                            activity.getString(R.string.positive_btn_done),
                            null,
                            null);
                }
            }
        });

        findViewById(R.id.bt_delete_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = activity.getString(R.string.delete_raspi);
                String message = activity.getString(R.string.delete_raspi_message);
                // Confirming runs RemoveGatewayListener; cancel has no listener, so it only closes
                // the dialog.
                DialogInterface.OnClickListener listener = new RemoveGatewayListener(activity);
                DialogFactory.showConfirmDialog(activity,
                        title,
                        message,
                        activity.getString(R.string.network_reset),
                        listener,
                        activity.getString(R.string.cancel),
                        null);
            }
        });

        // When isPermissionNone is false, the controls start hidden behind a progress overlay with
        // the 10-second timeout; when it is true, reset, unlock and remove are shown at once. The
        // state label is hidden in both cases.
        if (this.gateway == null || !this.gateway.isPermissionNone()) {
            showProgress(getString(R.string.connecting_please_wait), true);
            this.stateText.setVisibility(8);
            this.resetButton.setVisibility(8);
            this.unlockButton.setVisibility(8);
            this.removeButton.setVisibility(8);
        } else {
            this.stateText.setVisibility(8);
            this.resetButton.setVisibility(View.VISIBLE);
            this.unlockButton.setVisibility(View.VISIBLE);
            this.removeButton.setVisibility(View.VISIBLE);
        }

        this.nameText.setText(this.gateway.gatewayData.getGatewayName());
        // The version label shows "v." plus connectionState, or nothing for 0; for example, 3
        // gives "v.3". The same expression recurs in the event and result handlers.
        this.versionText.setText((this.gateway.connectionState == 0) ? "" : "v." + this.gateway.connectionState);
    }

    private void refreshTitle() {
        // Status text and color follow the gateway: pure_white when apConnected and mqttReady,
        // raspi_notify when only apConnected, and color_999 otherwise or when gateway is null.
        this.statusText.setText(this.gateway == null ? "" : this.gateway.getAsciiName());
        int color;
        if (this.gateway != null && this.gateway.apConnected) {
            if (this.gateway.mqttReady) {
                color = ColorUtil.getColor(this, R.color.pure_white);
            } else {
                color = ColorUtil.getColor(this, R.color.raspi_notify);
            }
        } else {
            color = ColorUtil.getColor(this, R.color.color_999);
        }
        this.statusText.setTextColor(color);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_gateway_settings;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("GatewaySettingsActivity", "onResume[+]");
        // The isRegistered check stops a repeated resume from registering twice, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refreshTitle();
        refreshConnection();
    }

    /**
     * Returns without any UI change when the gateway is missing or not the user's own (permission
     * 0, which isPermissionNone tests).
     */
    private void refreshConnection() {
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        GatewayDevice g = GatewayManager.instance.getGateway(this.gatewayId);
        if (g == null || !g.isPermissionNone() || !(g.gatewayData.getPermission() == 0)) {
            return;
        }

        // When connectBt returns true, the retry budget is refilled to 5 and the view is left as
        // it is.
        if (g.connectBt()) {
            this.reconnectCount = 5;
            return;
        }

        // An attempt already in progress leaves both the view and the budget untouched.
        if (g.isConnecting()) {
            return;
        }

        // With no connection started, the budget is zeroed. Bluetooth state 6 goes to
        // updateGatewayView; any other state enters handleConnectFailure, which then skips
        // retrying and goes straight to the failed state.
        this.reconnectCount = 0;
        if (g.getBtState() == 6) {
            updateGatewayView();
        } else {
            handleConnectFailure();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("GatewaySettingsActivity", "onPause[+]");
        // Pairs with the registration in onResume, so no handler runs while the screen is paused.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the cases may touch views directly; e.code
     * decides which concrete event type each case casts to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent e) {
        switch (e.code) {
            case 270: {
                Logger.debug("GatewaySettingsActivity", "onMessageEvent[+], event: EVT_GATT_WRITE_COMMAND_COMPLETE");
                GattEvent gattEvent = (GattEvent) e;
                // Only status 771 is handled. Success and failure both end the log, but only
                // success refreshes the status title.
                if (gattEvent.status != 771) {
                    return;
                }
                if (gattEvent.success) {
                    Logger.endLog();
                    refreshTitle();
                    return;
                }
                Logger.endLog();
                return;
            }
            case 1291: {
                Logger.debug("GatewaySettingsActivity", "onMessageEvent[+], event: EVT_ASYNC_ACTION_CONNECT_GATEWAY_DONE");
                ConnectResultEvent eventMessage = (ConnectResultEvent) e;
                // Connect results for other devices are ignored; for this gateway, success updates
                // the view and failure enters the retry path.
                if (eventMessage.deviceId != null && eventMessage.deviceId.equals(this.gateway.deviceId)) {
                    if (eventMessage.success) {
                        updateGatewayView();
                        return;
                    } else {
                        handleConnectFailure();
                        return;
                    }
                }
                return;
            }
            case 1297: {
                ConnectResultEvent eventMessage = (ConnectResultEvent) e;
                // On success, the overlay hides and a done dialog opens; dismissing it goes to the
                // landing screen. On failure, a retriesLeft of 0 or less shows an error dialog
                // that stays on this screen, while a positive count shows a reset-failed dialog
                // whose dismissal goes to the landing screen.
                if (eventMessage.success) {
                    this.loadingView.post(this.loadingView.hideRunnable);
                    String title = getString(R.string.diconnect_raspi_title);
                    String message = getString(R.string.diconnect_raspi_message);
                    DialogInterface.OnDismissListener listener = new ReturnAfterAlertListener(this);
                    DialogFactory.showDialog(this, title, message, getString(R.string.positive_btn_done), null, listener);
                    return;
                }
                this.loadingView.post(this.loadingView.hideRunnable);
                if (eventMessage.retriesLeft <= 0) {
                    DialogFactory.showErrorDialog(this,
                            getString(R.string.disconnect_raspi_failed_title),
                            eventMessage.errorCode,
                            eventMessage.errorMessage,
                            getString(R.string.disconnect_raspi_failed_message));
                    return;
                } else {
                    DialogFactory.showErrorDialog(this,
                            getString(R.string.dialog_device_reset_failed_title),
                            eventMessage.errorCode,
                            eventMessage.errorMessage,
                            getString(R.string.dialog_device_reset_failed_message))
                            .setOnDismissListener(new LandingReturnListener(this));
                    return;
                }
            }
            case 1793: {
                GatewayEvent deviceEvent = (GatewayEvent) e;
                // Version updates for other gateways are ignored.
                if (deviceEvent.gatewayId.equals(this.gatewayId)) {
                    this.versionText.setText((this.gateway.connectionState == 0) ? "" : "v." + this.gateway.connectionState);
                    return;
                }
                return;
            }
            case 1796: {
                GatewayEvent deviceEvent = (GatewayEvent) e;
                // startLog runs for every 1796 event, even when the id does not match and no
                // refresh follows.
                Logger.startLog();
                if (deviceEvent.gatewayId.equals(this.gatewayId)) {
                    refreshConnection();
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Hides the overlay and lays out controls for the current permission. When isPermissionNone is
     * true it shows reset, unlock and remove; otherwise it shows a state label reading coming_soon
     * for unsupported models, or waiting_for_connect.
     */
    private void updateGatewayView() {
        this.loadingView.post(this.loadingView.hideRunnable);
        if (this.gateway.isPermissionNone()) {
            this.stateText.setVisibility(8);
            this.resetButton.setVisibility(View.VISIBLE);
            this.unlockButton.setVisibility(View.VISIBLE);
            this.removeButton.setVisibility(View.VISIBLE);
        } else {
            if (!this.gateway.isSupportedModel()) {
                this.stateText.setText(R.string.coming_soon);
            } else {
                this.stateText.setText(R.string.waiting_for_connect);
            }
            this.stateText.setVisibility(View.VISIBLE);
            this.resetButton.setVisibility(8);
            this.unlockButton.setVisibility(8);
            this.removeButton.setVisibility(8);
        }
        this.nameText.setText(this.gateway.gatewayData.getGatewayName());
        refreshTitle();
        this.versionText.setText((this.gateway.connectionState == 0) ? "" : "v." + this.gateway.connectionState);
    }

    /**
     * Each call uses at most one attempt. For example, with reconnectCount 5 the loop drops it to
     * 4 and calls connectBt. A true result or a connection in progress returns and leaves 4 for
     * the next failure event. A refused attempt zeroes the count, so the next pass breaks, hides
     * the overlay and shows the failed state.
     */
    private void handleConnectFailure() {
        // Retry while attempts remain; stop as soon as a connection attempt is under way
        while (true) {
            Logger.info("GatewaySettingsActivity", "handleConnectGatewayFail[+], mReconnectCount: " + this.reconnectCount);
            if (this.reconnectCount <= 0) {
                break;
            }
            this.reconnectCount--;
            if (GatewayManager.instance == null) {
                GatewayManager.instance = new GatewayManager();
            }
            DeviceState deviceState = GatewayManager.instance.getGateway(this.gatewayId);
            if (deviceState.connectBt()) {
                return;
            }
            if (deviceState.isConnecting()) {
                return;
            }
            this.reconnectCount = 0;
        }
        this.loadingView.post(this.loadingView.hideRunnable);
        showConnectFailedState();
    }

    /**
     * Shared by the retry path and the showProgress timeout: shows waiting_for_connect and hides
     * the three action buttons.
     */
    private void showConnectFailedState() {
        this.stateText.setText(R.string.waiting_for_connect);
        this.stateText.setVisibility(View.VISIBLE);
        this.resetButton.setVisibility(8);
        this.unlockButton.setVisibility(8);
        this.removeButton.setVisibility(8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 100, 201 and 202 each refresh part of the screen, and only on RESULT_OK:
        // the version label, the name plus a confirmation dialog, or the status title.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    this.versionText.setText((this.gateway.connectionState == 0) ? "" : "v." + this.gateway.connectionState);
                    return;
                }
                return;
            case 201:
                if (resultCode == RESULT_OK) {
                    this.nameText.setText(this.gateway.gatewayData.getGatewayName());
                    DialogFactory.showDialog(this,
                            getString(R.string.gateway_name_changed),
                            getString(R.string.gateway_name_changed_message),
                            getString(R.string.positive_btn_done),
                            null,
                            null);
                    return;
                }
                return;
            case 202:
                if (resultCode == RESULT_OK) {
                    refreshTitle();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * A null loadingView means onCreate returned before the view lookup, so nothing is shown.
     */
    final void showProgress(String message, boolean shouldShowTimeout) {
        if (this.loadingView == null) {
            return;
        }
        this.loadingView.setMessage(message);
        if (shouldShowTimeout) {
            final GatewaySettingsActivity activity = this;
            // After 10000 ms, if the overlay is still visible and isPermissionNone is false, the
            // failed state is shown; the overlay is hidden either way.
            this.loadingView.postDelayed(new Runnable() {
                public void run() {
                    if (activity.loadingView.isShown() && (activity.gateway == null || !activity.gateway.isPermissionNone())) {
                        activity.showConnectFailedState();
                    }
                    activity.loadingView.post(activity.loadingView.hideRunnable);
                }
            }, 10000);
        }
        final GatewaySettingsActivity activity2 = this;
        // The show step is queued through runOnUiThread and then posted to the view, not run
        // inline; the message is set both before and after queuing it.
        runOnUiThread(new Runnable() {
            public void run() {
                activity2.loadingView.post(activity2.loadingView.showRunnable);
            }
        });
        this.loadingView.setMessage(message);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish, so leaving this screen uses the two given transition
        // animations.
        overridePendingTransition(2130771988, 2130771992);
    }

    /**
     * Starts this screen with request code 601, which the caller's onActivityResult receives when
     * the screen closes.
     */
    public static void launch(Activity activity, String gatewayId) {
        Intent intent = new Intent(activity, GatewaySettingsActivity.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.addFlags(67108864);
        activity.startActivityForResult(intent, 601);
        activity.overridePendingTransition(2130771991, 2130771989);
    }

    /**
     * Like launch, but the fragment starts the activity, so the result goes to the fragment; its
     * host activity still supplies the Intent context and the transition.
     */
    public static void launchFromFragment(Fragment fragment, String gatewayId) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, GatewaySettingsActivity.class);
        intent.putExtra("gatewayId", gatewayId);
        intent.addFlags(67108864);
        fragment.startActivityForResult(intent, 601);
        activity.overridePendingTransition(2130771991, 2130771989);
    }
}
