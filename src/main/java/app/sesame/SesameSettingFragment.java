/*
 * Builds the settings screen for one device, named by the deviceId argument, and keeps its rows
 * and switches in step with the device data. Taps and switch changes either save locally, call the
 * account API through Retrofit, or run a step inside SesameApplication.unlockDevice that hands
 * work to SesameManager. Outcomes come back as EventBus events in onMessageEvent. That handler
 * hides the shared loadingView overlay, saves confirmed values, and resets switches from stored
 * data on failure. onResume registers for events and prepares the device state machine; onPause
 * releases it and unregisters.
 */
package app.sesame;

import android.support.v4.app.NotificationManagerCompat;
import co.elvotor.sesame.R;
import android.support.v7.widget.SwitchCompat;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.elvotor.sesame.home.LandingActivity;
import co.elvotor.sesame.network.AccountInterface;

import java.util.AbstractMap;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public final class SesameSettingFragment
        extends Fragment
        implements CompoundButton.OnCheckedChangeListener, LayoutProvider {

    // region: Fields

    protected SesameDevice2 sesame;
    /**
     * Device id from the arguments. It stays null when the arguments or the id are missing, and
     * sesame then stays null too, which hides every row whose visibility tests sesame.
     */
    String deviceId;
    /**
     * Shared progress overlay for all pending operations. Its showRunnable and hideRunnable are
     * posted to it, not run directly.
     */
    ContentView loadingView;
    SwitchCompat apiSwitch;
    TextView versionView;
    TextView deviceNameView;
    TextView countdownView;
    SwitchCompat lockSwitch;
    SwitchCompat notificationSwitch;
    /**
     * The value asked for by the last notification change. It is copied into the device data only
     * when the 1577 reply reports success.
     */
    boolean notificationEnabled;
    private CompoundButton.OnCheckedChangeListener notificationListener;
    /**
     * The wheel dialog currently open, or null. Its own dismiss listener clears it.
     */
    AlertDialog dialog;
    /**
     * Set once a data-loaded event (1288) arrives for this device. After that, onResume only hides
     * the overlay instead of loading the data again.
     */
    private boolean loaded = false;
    /**
     * Kept so updateApiSwitch can detach it and attach it again.
     */
    private CompoundButton.OnCheckedChangeListener apiListener;
    private SwitchCompat wifiAutoConnectSwitch;
    private View resetRow;

    // endregion


    // region: Android Methods

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or an empty deviceId leave sesame null, and the view code tests sesame
        // before most uses.
        Bundle arguments = getArguments();

        if (arguments == null) {
            return;
        }

        deviceId = arguments.getString("deviceId");

        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }

        // The SesameManager, DeviceRegistry and DeviceStateMachineManager singletons are created
        // on first use at each place they are needed.
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }

        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        // The cast expects the registry to hold a SesameDevice2 for this id; a null lookup leaves
        // sesame null.
        sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_sesame_setting, container, false);

        SesameSettingFragment fragment = this;

        RelativeLayout deviceInfo = (RelativeLayout) fragmentView.findViewById(R.id.deviceInfoRow);
        // The device info row opens the info screen for deviceId, whatever the permission.
        deviceInfo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfoLauncher.launch(getActivity(), deviceId);
            }

        });

        this.deviceNameView = (TextView) fragmentView.findViewById(R.id.titleTextView);
        this.loadingView = (ContentView) fragmentView.findViewById(R.id.loadingView);

        RelativeLayout updateFW = fragmentView.findViewById(R.id.updateFirmwareRow);

        // Firmware update row. UnlockClickListener itself ignores taps unless the device data
        // reports permission 0.
        updateFW.setOnClickListener(new UnlockClickListener(this));

        versionView = fragmentView.findViewById(R.id.firmwareVersionTextView);

        RelativeLayout lockRow = (RelativeLayout) fragmentView.findViewById(R.id.autoLockRow);
        // Tapping the row picks an interval. The switch inside it turns auto-lock on or off
        // through onCheckedChanged.
        lockRow.setOnClickListener(new LockClickListener(this));

        lockSwitch = fragmentView.findViewById(R.id.autoLockSwitch);
        lockSwitch.setOnCheckedChangeListener(this);

        countdownView = (TextView) fragmentView.findViewById(R.id.autoLockCountdown);

        // Permission 0 gates several rows: auto-lock, delete, API and reset all require it.
        lockRow.setVisibility((sesame != null && sesame.getSesameData().getPermission() == 0) ? View.VISIBLE : View.GONE);

        // This divider shows when either the auto-lock row (permission 0) or the Wi-Fi
        // auto-connect row (enableGateway) is visible.
        fragmentView.findViewById(R.id.autoLockDivider)
                .setVisibility((sesame != null && ((sesame.getSesameData().getPermission() == 0) || sesame.getSesameData().enableGateway())) ? View.VISIBLE : View.GONE);

        RelativeLayout wifiAutoConnectRow = (RelativeLayout) fragmentView.findViewById(R.id.wifiAutoConnectRow);

        wifiAutoConnectSwitch = fragmentView.findViewById(R.id.wifiAutoConnectSwitch);
        wifiAutoConnectSwitch.setChecked(sesame != null && sesame.getSesameData().isEnableWiFiAutoConnect());
        // This switch only saves the flag to the device data. It sends nothing to the device or
        // the server, so it uses no overlay and no rollback.
        wifiAutoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (fragment.sesame != null) {
                    fragment.sesame.getSesameData().setEnableWiFiAutoConnect(isChecked);
                    fragment.sesame.getSesameData().save();
                }
            }
        });

        wifiAutoConnectRow.setVisibility((sesame != null && sesame.getSesameData().enableGateway()) ? View.VISIBLE : View.GONE);

        RelativeLayout notificationRow = (RelativeLayout) fragmentView.findViewById(R.id.notificationRow);
        notificationSwitch = fragmentView.findViewById(R.id.notificationSwitch);

        // The notification toggle goes to the account API, not the device. It needs a network but
        // no unlockDevice step.
        notificationListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The switch value matches isChecked here, because the listener is detached
                // whenever the switch is set in code.
                final boolean enabled = fragment.notificationSwitch.isChecked();
                final Context context = fragment.getActivity();

                // Each early return first resets the switch from the stored value, so the switch
                // does not keep a value that was not sent.
                if (!NetUtilities.isNetworkAvailable(context)) {
                    fragment.updateNotificationSwitch();
                    DialogFactory.showAlert(context, context.getString(R.string.dialog_title_warning), context.getString(R.string.dialog_msg_network_required), context.getString(R.string.button_ok), null, null);
                    return;
                }

                // Only turning notifications on needs system notification permission. Turning them
                // off goes ahead even when the app's notifications are blocked.
                if (enabled && !NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                    fragment.updateNotificationSwitch();
                    DialogFactory.showAlert(context, getString(R.string.dialog_title_notification_permission), getString(R.string.dialog_msg_notification_permission), context.getString(R.string.open_setting), new DialogFactory.ActionListener(context), null);
                    return;
                }

                // Passing false means no 10-second timer, so the overlay stays until the 1577
                // result event hides it.
                fragment.showMessage(getString(R.string.waiting), false);

                // Saved before sending, so the success branch for request code 1577 in
                // onMessageEvent knows which value to persist.
                notificationEnabled = enabled;

                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }

                String address = deviceId;

                if (address == null) {
                    Logger.error("SesameManager", "enableSesameSettings deviceAddress required");

                    // Report the failure as a result event so the subscriber restores the switch
                    ResultEvent<Object> result = new ResultEvent<>();
                    // 1577 is also the request code given to the API callback below, so this
                    // failure takes the same path as a failed server reply. 1325 is passed through
                    // as the error code that is shown.
                    result.requestCode = 1577;
                    result.success = false;
                    result.errorCode = 1325;
                    EventBus.getDefault().post(result);
                    return;
                }

                AbstractMap<String, Object> settings = new HashMap<>();
                // The request body carries only the notification flag.
                settings.put("notification", enabled);

                if (ApiClientHolder.accountInterface == null) {
                    ApiClientHolder.accountInterface = ApiClientHolder.getRetrofit().create(AccountInterface.class);
                }

                AccountInterface accountInterface = ApiClientHolder.accountInterface;

                // Throws a RuntimeException out of the switch callback if the preferences were
                // never initialised.
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }

                // The authorization value comes from the stored preference, or an empty string
                // when it is absent. The device id is upper-cased before sending.
                Call<Void> call = accountInterface.enableSesameSettings(MemberPreference.preferences.getString("authorization", ""), address.toUpperCase(), settings);
                // The callback is built with request code 1577, the code matched by the
                // notification branch of onMessageEvent.
                new ApiCallback<>(Void.class, 1577).enqueue(call);
            }
        };

        notificationSwitch.setOnCheckedChangeListener(notificationListener);

        // The notification row and its divider follow canUseGateway, a different test from the
        // enableGateway flag used by the Wi-Fi and API rows.
        fragmentView.findViewById(R.id.notificationDivider).setVisibility((sesame != null && sesame.canUseGateway()) ? View.VISIBLE : View.GONE);
        notificationRow.setVisibility((sesame != null && sesame.canUseGateway()) ? View.VISIBLE : View.GONE);

        // The initial sync runs after the listener is attached. updateNotificationSwitch detaches
        // it while setting the value, so creating the view sends no request.
        updateNotificationSwitch();

        RelativeLayout apiRow = fragmentView.findViewById(R.id.apiRow);
        apiSwitch = fragmentView.findViewById(R.id.apiSwitch);

        apiListener = new ApiSwitchListener(this);
        apiSwitch.setOnCheckedChangeListener(apiListener);

        // The API row and its divider need both permission 0 and enableGateway.
        apiRow.setVisibility((sesame != null && sesame.getSesameData().getPermission() == 0 && sesame.getSesameData().enableGateway()) ? View.VISIBLE : View.GONE);

        View advancedDivider = fragmentView.findViewById(R.id.advancedDivider);
        advancedDivider.setVisibility((sesame != null && sesame.getSesameData().getPermission() == 0 && sesame.getSesameData().enableGateway()) ? View.VISIBLE : View.GONE);

        resetRow = fragmentView.findViewById(R.id.resencKeyRow);
        // Opens KeyShareActivity after an unlockDevice round. It does nothing without a device,
        // and a locked device without unlock permission is refused with an alert. Unlike the
        // switch handlers, it passes no dismiss listener and false as the last flag.
        resetRow.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sesame == null) {
                    return;
                }

                if (sesame.isLocked() && !sesame.hasUnlockPermission()) {

                    Context context = getContext();
                    DialogFactory.showAlert(context, context.getString(R.string.dialog_title_toggle_auto_lock_failed), context.getString(R.string.sesame_locked), context.getString(R.string.button_ok), null, null);
                    return;
                }

                SesameApplication app = (SesameApplication) getActivity().getApplication();
                app.unlockDevice(sesame, new CancellableTask() {

                    @Override
                    public void markDone() {

                        if (loadingView != null) {
                            loadingView.post(loadingView.hideRunnable);
                        }

                        KeyShareActivity.start(getActivity(), deviceId);
                    }

                    @Override
                    public void onRun() {
                        fragment.showMessage(fragment.getString(R.string.controlling_device), true);
                    }

                    @Override
                    public void onAbort() {
                        if (loadingView != null) {
                            loadingView.post(loadingView.hideRunnable);
                        }
                    }
                }, null, false);
            }
        });

        View deleteRow = fragmentView.findViewById(R.id.deleteSesameRow);
        deleteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs only after confirmation, and only while XmppSender reports state
                // 4. Otherwise a not-connected dialog is shown and nothing is sent.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        boolean connected = (XmppSender.getInstance().state == 4);

                        if (!connected) {
                            DialogFactory.showNotConnected(fragment.getContext(), null);
                            return;
                        }

                        // No timer here. The overlay stays until the 1285 event hides it.
                        fragment.showMessage(fragment.getString(R.string.updating_device), false);

                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }

                        SesameManager.unregisterSesame(fragment.sesame.deviceId);
                    }
                };

                Context context = fragment.getContext();

                DialogFactory.showConfirm(context,
                        fragment.getString(R.string.delete_sesame),
                        fragment.getString(R.string.delete_sesame_message),
                        context.getString(R.string.button_delete), listener, context.getString(R.string.button_cancel), null);
            }
        });

        deleteRow.setVisibility((sesame != null && sesame.getSesameData().getPermission() == 0) ? View.VISIBLE : View.GONE);

        // Fills texts and switches from current device data. The name, version, lock and countdown
        // updaters post to the UI thread and check isAdded.
        updateDeviceName();
        updateVersion();
        updateAutoConnectSwitch();
        updateCountdown();
        updateApiSwitch();

        // Shows the busy overlay while writes are still queued for the device. With retry set, the
        // overlay is hidden again within 10 seconds at the latest.
        if (sesame != null && sesame.getPendingWriteCount() != 0) {

            showMessage(getString(R.string.controlling_device), true);
        }

        // Also shown when the device is already ready. A 1288 data event for this device or the
        // 10-second timer hides it.
        if (sesame != null && sesame.isAnyReady()) {

            showMessage(getString(R.string.ble_connect_message), true);
        }

        return fragmentView;
    }

    /**
     * Resets the notification switch to the saved isNotification value, or false when sesame is
     * null. It rolls back refused or failed changes and refreshes the switch after a successful
     * 1585 result.
     */
    void updateNotificationSwitch() {

        CompoundButton button = notificationSwitch;
        boolean checked = (sesame != null && sesame.getSesameData().isNotification());
        CompoundButton.OnCheckedChangeListener listener = notificationListener;

        // Change the state without triggering the listener
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    /**
     * The switch is disabled unless the device data reports API support, and its checked state
     * mirrors isApiEnabled. Detaching apiListener keeps this from starting another unlockDevice
     * round.
     */
    void updateApiSwitch() {

        apiSwitch.setEnabled((sesame != null) && sesame.getSesameData().isApiEnabledSupport());

        CompoundButton button = apiSwitch;
        boolean checked = (sesame != null && sesame.getSesameData().isApiEnabled());
        CompoundButton.OnCheckedChangeListener listener = apiListener;

        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 with RESULT_OK refreshes the version; any other result is ignored.
        switch (requestCode) {
            case 100:
            if (resultCode == Activity.RESULT_OK) {
                    updateVersion();
                }
                break;
        }
    }

    /**
     * Listener for lockSwitch only. With sesame null nothing happens and the switch keeps its new
     * position. Otherwise the switch is read again when the unlock task finishes, and isChecked is
     * not used.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (sesame == null) {
            return;
        }

        SesameSettingFragment fragment = this;

        SesameApplication app = (SesameApplication) getActivity().getApplication();
        app.unlockDevice(sesame, new CancellableTask() {

            @Override
            public void markDone() {

                if (fragment.loadingView != null) {
                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }

                // Switched off: auto-lock is disabled at once. Switched on: enableAutoLock runs,
                // which may first ask for an interval.
                if (!fragment.lockSwitch.isChecked()) {

                    fragment.showMessage(fragment.getString(R.string.waiting), true);

                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }

                    SesameManager.disableSesameAutoLock(fragment.sesame.deviceId);
                    return;
                }

                fragment.enableAutoLock();
            }

            @Override
            public void onRun() {
                fragment.showMessage(fragment.getString(R.string.controlling_device), true);
            }

            @Override
            public void onAbort() {
                if (fragment.loadingView != null) {
                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }
            }
        }, new DialogInterface.OnDismissListener() {
            // Closing any dialog tied to this unlock resets lockSwitch to the device's real
            // auto-lock state.
            @Override
            public void onDismiss(DialogInterface dialog) {

                fragment.updateAutoConnectSwitch();
            }
        }, true);
    }

    @Override
    public final void onResume() {

        super.onResume();

        // EventBus

        if (!EventBus.getDefault().isRegistered(this)) {
            // The check keeps a resume without a matching pause from registering twice.
            EventBus.getDefault().register(this);
        }

        // DeviceStateMachine

        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }

        DeviceStateMachineManager manager = DeviceStateMachineManager.instance;

        // Both blocks lock manager.stateMachines, so the lookup and the field writes do not
        // interleave with other code that synchronizes on the same map.
        synchronized (manager.stateMachines) {
            DeviceStateMachine machine = manager.getStateMachine(deviceId);

            if (machine != null) {
                // If no state machine exists for this id, this step and the window settings below
                // are skipped.
                machine.state = 5;
            }
        }

        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }

        DeviceStateMachineManager windowManager = DeviceStateMachineManager.instance;

        synchronized (windowManager.stateMachines) {
            DeviceStateMachine machine = windowManager.getStateMachine(deviceId);

            if (machine != null) {
                // windowHigh 0.7 and windowLow 0.3 are set before messages 32 and then 1 are sent.
                // Each send is skipped when the machine has no handler.
                machine.windowHigh = 0.7f;
                machine.windowLow = 0.3f;

                Handler handler = machine.handler;

                if (handler != null) {
                    handler.sendMessage(Message.obtain(machine.handler, 32));
                }

                Handler nextHandler = machine.handler;

                if (nextHandler != null) {
                    nextHandler.sendMessage(Message.obtain(machine.handler, 1));
                }
            }
        }

        if (sesame != null) {

            // Holds the device's lock while reading its Bluetooth state and updating the reset
            // row.
            synchronized (sesame) {
                int stateMachineState = sesame.getBtState();

                Logger.trace();

                // The reset row's visibility is set only here: it shows for permission 0.
                resetRow.setVisibility((sesame != null && sesame.getSesameData().getPermission() == 0) ? View.VISIBLE : View.GONE);

                // Only state 5 acts. After the first data load it just hides the overlay; before
                // that it asks SesameManager to load the data. Other states leave the screen as it
                // is.
                switch (stateMachineState) {
                    case 5: {

                        if (this.loaded) {
                            if (this.loadingView != null) {
                                this.loadingView.post(this.loadingView.hideRunnable);
                            }

                        } else {

                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }

                            SesameManager.loadDataFromSesame(sesame.deviceId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases this device's state machine and stops event delivery. Events that arrive while
     * paused are not handled by this fragment.
     */
    @Override
    public final void onPause() {

        super.onPause();

        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }

        DeviceStateMachineManager.instance.release(deviceId);

        // EventBus

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // endregion


    // region: EventBus

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(Procedure.ProcedureEvent event) {

        // Delivered on the main thread (ThreadMode.MAIN). Dispatch is on event.code, and each case
        // casts the event to the subtype it expects.
        switch (event.code) {

            case 270: {

                Logger.debug("SesameSettingFragment", String.format("onMessageEvent[+], event: EVT_GATT_WRITE_COMMAND_COMPLETE"));

                GattEvent evt = (GattEvent) event;

                // Only write completions on this device's GATT connection count. Events that
                // arrive with no device are ignored.
                if (sesame != null && evt.gatt == sesame.btContext.gatt) {

                    // When command 298 succeeds, restoreNotificationState turns auto-lock on if
                    // the device is ready and it is off. A failure only hides the overlay and
                    // alerts.
                    if (evt.commandCode == 298) {

                        Logger.trace();

                        if (evt.success) {

                            this.restoreNotificationState();

                        } else {

                            if (this.loadingView != null) {
                                this.loadingView.post(this.loadingView.hideRunnable);
                            }

                            Context ctx = getActivity();
                            DialogFactory.showAlert(ctx, getString(R.string.dialog_toggle_auto_lock_failed_title), getString(R.string.dialog_toggle_auto_lock_failed_msg), ctx.getString(R.string.button_ok), null, null);
                        }

                    } else if (evt.commandCode == 296) {

                        Logger.trace();

                        // Commands 296 and 297 differ only in the alert text. On failure
                        // lockSwitch is resynced from the device before the alert.
                        if (evt.success) {

                            if (this.loadingView != null) {
                                this.loadingView.post(this.loadingView.hideRunnable);
                            }

                            updateCountdown();

                        } else {

                            if (this.loadingView != null) {
                                this.loadingView.post(this.loadingView.hideRunnable);
                            }

                            updateAutoConnectSwitch();

                            Context ctx = getActivity();
                            DialogFactory.showAlert(ctx, getString(R.string.dialog_title_get_auto_lock_failed), getString(R.string.dialog_msg_get_auto_lock_failed), ctx.getString(R.string.button_ok), null, null);
                        }

                    } else if (evt.commandCode == 297) {

                        Logger.trace();

                        if (evt.success) {

                            if (this.loadingView != null) {
                                this.loadingView.post(this.loadingView.hideRunnable);
                            }

                            updateCountdown();

                        } else {

                            if (this.loadingView != null) {
                                this.loadingView.post(this.loadingView.hideRunnable);
                            }

                            updateAutoConnectSwitch();

                            Context ctx = getActivity();
                            DialogFactory.showAlert(ctx, getString(R.string.dialog_title_set_auto_lock_failed), getString(R.string.dialog_msg_set_auto_lock_failed), ctx.getString(R.string.button_ok), null, null);
                        }
                    }
                }

                break;
            }

            case 769: {

                ResultEvent result = (ResultEvent) event;

                switch (result.requestCode) {

                    case 1577: {

                        // Handles the notification reply and the failure posted locally by the
                        // notification listener, and hides the overlay that listener showed.
                        this.loadingView.post(this.loadingView.hideRunnable);

                        if (result.success) {

                            // Only a confirmed change is saved to the device data, so
                            // updateNotificationSwitch in the failure branch brings back the
                            // previous value.
                            if (sesame != null) {
                                sesame.getSesameData().setNotification(notificationEnabled);
                                sesame.getSesameData().save();
                            }

                        } else {

                            updateNotificationSwitch();
                            DialogFactory.showError(this.getActivity(), this.getString(R.string.dialog_error_title), result.errorCode, result.errorMessage, "");
                        }

                        break;
                    }

                    // Codes 1585 and 1586 only refresh the UI on success; failures are ignored
                    // here.
                    case 1585: {

                        if (result.success) {
                            updateNotificationSwitch();
                        }

                        break;
                    }

                    case 1586: {

                        if (result.success) {
                            updateApiSwitch();
                            updateVersion();
                        }

                        break;
                    }
                }

                break;
            }

            case 1040: {

                // Repeats the 270 handling for ports 298, 296 and 297, with evt.secure in place of
                // success. It does not compare the message with this device.
                ProtocolMessage evt = (ProtocolMessage) event;

                if (evt.port == 298) {

                    Logger.trace();

                    if (evt.secure) {

                        this.restoreNotificationState();

                    } else {

                        if (this.loadingView != null) {
                            this.loadingView.post(this.loadingView.hideRunnable);
                        }

                        Context ctx = getActivity();
                        DialogFactory.showAlert(ctx, getString(R.string.dialog_toggle_auto_lock_failed_title), getString(R.string.dialog_toggle_auto_lock_failed_msg), ctx.getString(R.string.button_ok), null, null);
                    }

                } else if (evt.port == 296) {

                    Logger.trace();

                    if (evt.secure) {

                        if (this.loadingView != null) {
                            this.loadingView.post(this.loadingView.hideRunnable);
                        }

                        updateCountdown();

                    } else {

                        if (this.loadingView != null) {
                            this.loadingView.post(this.loadingView.hideRunnable);
                        }

                        updateAutoConnectSwitch();

                        Context ctx = getActivity();
                        DialogFactory.showAlert(ctx, getString(R.string.dialog_title_get_auto_lock_failed), getString(R.string.dialog_msg_get_auto_lock_failed), ctx.getString(R.string.button_ok), null, null);
                    }

                } else if (evt.port == 297) {

                    Logger.trace();

                    if (evt.secure) {

                        if (this.loadingView != null) {
                            this.loadingView.post(this.loadingView.hideRunnable);
                        }

                        updateCountdown();

                    } else {

                        if (this.loadingView != null) {
                            this.loadingView.post(this.loadingView.hideRunnable);
                        }

                        updateAutoConnectSwitch();

                        Context ctx = getActivity();
                        DialogFactory.showAlert(ctx, getString(R.string.dialog_title_set_auto_lock_failed), getString(R.string.dialog_msg_set_auto_lock_failed), ctx.getString(R.string.button_ok), null, null);
                    }
                }

                break;
            }

            case 1281: {

                Logger.info("SesameSettingFragment", "onMessageEvent[+], event: EVT_ASYNC_ACTION_CONNECT_SESAME_DONE");

                ConnectResultEvent eventMessage = (ConnectResultEvent) event;

                // Connection results for other devices, or with no id, are ignored.
                if (sesame != null && eventMessage.deviceId != null && eventMessage.deviceId.equals(sesame.deviceId)) {

                    if (sesame.isAnyReady()) {

                        if (this.loadingView != null) {
                            this.loadingView.post(this.loadingView.hideRunnable);
                        }

                        // When the device is ready, the lock switch is synced and both version and
                        // data loads are requested. The overlay shows again while the version is
                        // unknown, or, for permission 0, until the first data load finishes.
                        updateAutoConnectSwitch();

                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }

                        SesameManager.loadVersionFromSesame(sesame.deviceId);

                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }

                        SesameManager.loadDataFromSesame(sesame.deviceId);

                        int permission = sesame.getSesameData().getPermission();

                        Logger.trace();

                        if (sesame.getIlockVersion() == null || (permission == 0 && !loaded)) {

                            showMessage(getString(R.string.ble_connect_message), true);
                        }

                    } else {

                        if (DeviceStateMachineManager.instance == null) {
                            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
                        }

                        // A not-ready result opens the retry dialog only if the state machine
                        // manager reports the device disconnected; otherwise the overlay is left
                        // as it is.
                        boolean disconnectedError = DeviceStateMachineManager.instance.isDisconnected(sesame.deviceId);

                        if (disconnectedError) {

                            if (this.loadingView != null) {
                                this.loadingView.post(this.loadingView.hideRunnable);
                            }

                            showRetryDialog();
                        }
                    }
                }

                break;
            }

            case 1284: {

                // Refreshes the name without checking which device the event is for.
                updateDeviceName();

                break;
            }

            case 1285: {

                ConnectResultEvent eventMessage = (ConnectResultEvent) event;

                if (this.loadingView != null) {
                    this.loadingView.post(this.loadingView.hideRunnable);
                }

                // Success opens LandingActivity; failure alerts and stays on this screen.
                if (eventMessage.success) {
                    LandingActivity.startLanding(this.getActivity());

                } else {

                    Context context = this.getContext();
                    DialogFactory.showAlert(context, this.getString(R.string.dialog_title_sesame_delete_failed), this.getString(R.string.dialog_msg_sesame_delete_failed), context.getString(R.string.button_ok), null, null);
                }

                break;
            }

            case 1287: {

                ConnectResultEvent evt = (ConnectResultEvent) event;

                // Refreshes the version only when the event names this device.
                if (sesame != null && evt.deviceId.equals(sesame.deviceId)) {
                    updateVersion();
                }

                break;
            }

            case 1288: {

                Logger.debug("SesameSettingFragment", "onMessageEvent[+], event: EVT_ASYNC_ACTION_LOAD_SESAME_DATA_DONE");

                ConnectResultEvent eventMessage = (ConnectResultEvent) event;

                if (sesame != null && eventMessage.deviceId != null && eventMessage.deviceId.equals(sesame.deviceId)) {

                    if (this.loadingView != null) {
                        this.loadingView.post(this.loadingView.hideRunnable);
                    }

                    // Once set, loaded stays true, which stops onResume and the 1281 branch from
                    // loading or showing the overlay again.
                    loaded = true;

                    updateCountdown();
                }

                break;
            }

            // Handled together: the overlay is hidden, and on failure the API switch is reset to
            // the stored state and the error code and message are shown.
            case 1303:
            case 1304: {

                ConnectResultEvent eventMessage = (ConnectResultEvent) event;

                if (this.loadingView != null) {
                    this.loadingView.post(this.loadingView.hideRunnable);
                }

                if (!eventMessage.success) {

                    updateApiSwitch();
                    DialogFactory.showError(this.getActivity(), this.getString(R.string.dialog_title_toggle_auto_lock_failed), eventMessage.errorCode, eventMessage.errorMessage, "");
                }

                break;
            }
        }
    }

    // endregion methods


    // region: Utility Methods

    private void enableAutoLock() {

        // Auto-lock needs an interval first. With autoLockInterval at 0 or less the wheel dialog
        // opens and nothing is sent; for example, 0 opens the wheel, while 30 calls
        // enableSesameAutoLock directly.
        if (sesame.autoLockInterval <= 0) {
            showWheelDialog();
            return;
        }

        showMessage(getString(R.string.waiting), true);

        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }

        SesameManager.enableSesameAutoLock(sesame.deviceId);
    }

    /**
     * Reconciles auto-lock. If the device is ready and auto-lock is on, it hides the overlay and
     * refreshes the countdown. If ready and off, it checks lockSwitch with the listener detached
     * and requests enableSesameAutoLock. If not ready, it hides the overlay and resyncs the switch
     * and countdown from the device.
     */
    private void restoreNotificationState() {

        if (sesame != null && sesame.isAnyReady()) {

            if (sesame.isAutoLockOn()) {

                if (this.loadingView != null) {
                    this.loadingView.post(this.loadingView.hideRunnable);
                }

                updateCountdown();

            } else {

                CompoundButton button = lockSwitch;
                button.setOnCheckedChangeListener(null);
                button.setChecked(true);
                // Attaching this again restores the fragment's own listener. Setting the switch
                // with it attached would start an unlockDevice round through onCheckedChanged.
                button.setOnCheckedChangeListener(this);

                showMessage(getString(R.string.waiting), true);

                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }

                SesameManager.enableSesameAutoLock(sesame.deviceId);
            }

        } else {

            if (this.loadingView != null) {
                this.loadingView.post(this.loadingView.hideRunnable);
            }

            updateAutoConnectSwitch();
            updateCountdown();
        }
    }

    /**
     * Posted to the UI thread and skipped if the activity is finishing. isAdded is checked again
     * inside, because the fragment can be detached before the runnable runs.
     */
    public void updateDeviceName() {

        if (sesame == null) {
            return;
        }

        if (getActivity() != null && !getActivity().isFinishing()) {

            SesameSettingFragment fragment = this;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!fragment.isAdded()) {
                        return;
                    }

                    fragment.deviceNameView.setText(fragment.sesame.getSesameData().getDeviceName());
                }
            });
        }
    }

    private void updateVersion() {

        if (sesame == null) {
            return;
        }

        if (getActivity() != null && !getActivity().isFinishing()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!isAdded()) {
                        return;
                    }

                    // Prefers the version read from the device. A null or empty value falls back
                    // to the saved one, and the text is cleared when both are null.
                    String version = sesame.getIlockVersion();

                    if (version == null || version.isEmpty()) {
                        version = sesame.getSesameData().getVersion();
                    }

                    if (version != null) {
                        versionView.setText(version);

                    } else {
                        versionView.setText("");
                    }
                }
            });
        }
    }

    /**
     * Shows lockSwitch as on only when the device is present, ready and has auto-lock on; in every
     * other case it shows off. The listener is detached only when the value actually changes.
     */
    void updateAutoConnectSwitch() {
        if (getActivity() != null && !getActivity().isFinishing()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!isAdded()) {
                        return;
                    }

                    Logger.checkpoint();

                    boolean enabled = (sesame != null && sesame.isAnyReady() && sesame.isAutoLockOn());

                    if (lockSwitch.isChecked() != enabled) {
                        CompoundButton button = lockSwitch;
                        button.setOnCheckedChangeListener(null);
                        button.setChecked(enabled);
                        button.setOnCheckedChangeListener(SesameSettingFragment.this);
                    }
                }
            });
        }
    }

    void updateCountdown() {
        if (getActivity() != null && !getActivity().isFinishing()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!isAdded()) {
                        return;
                    }

                    // Worked values: 0 shows never, 45 shows 45 seconds, 60 still shows 60
                    // seconds, and 150 shows 2 minutes because integer division drops the
                    // remainder.
                    int autoLockInterval = (sesame == null ? 0 : sesame.autoLockInterval);

                    Logger.checkpoint();

                    String countdown;

                    if (autoLockInterval <= 0) {
                        countdown = getString(R.string.auto_never_lock);

                    } else if (autoLockInterval <= 60) {
                        countdown = getString(R.string.auto_lock_in_x_seconds, autoLockInterval);

                    } else {
                        int min = autoLockInterval / 60;
                        countdown = getString(R.string.auto_lock_in_x_minutes, min);
                    }

                    countdownView.setText(countdown);
                }
            });
        }
    }

    /**
     * Sets the overlay text and shows the overlay through the UI thread. With retryOnTimeout set,
     * a 10-second timer always hides the overlay; if the overlay was still showing with the device
     * absent or not ready, the timer opens the retry dialog first. Timers are not cancelled, so a
     * timer from an earlier call can hide an overlay shown later.
     */
    public void showMessage(String msg, boolean retryOnTimeout) {
        if (this.loadingView == null) {
            return;
        }

        this.loadingView.setMessage(msg);

        if (retryOnTimeout) {

            SesameSettingFragment fragment = this;

            // Offer a retry if the device is still not connected after 10 seconds
            this.loadingView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (fragment.loadingView.isShown() && (fragment.sesame == null || !fragment.sesame.isAnyReady())) {
                        showRetryDialog();
                    }

                    fragment.loadingView.post(fragment.loadingView.hideRunnable);
                }
            }, 10000);
        }

        if (getActivity() != null && !getActivity().isFinishing()) {

            SesameSettingFragment fragment = this;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The show is posted to the view, so it runs after any hide already queued on
                    // it.
                    fragment.loadingView.post(fragment.loadingView.showRunnable);
                }
            });
        }
    }

    /**
     * Reports the connection failure. Closing the dialog resyncs the lock switch, the countdown
     * and the API switch, so none of them keeps a change that was never applied.
     */
    void showRetryDialog() {

        Context context = getActivity();
        String titleString = getString(R.string.ble_connect_error_title);
        String messageString = getString(R.string.ble_connect_error_message);

        SesameSettingFragment fragment = this;

        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                fragment.updateAutoConnectSwitch();
                fragment.updateCountdown();
                fragment.updateApiSwitch();
            }
        };

        DialogFactory.showAlert(context, titleString, messageString, context.getString(R.string.button_ok), null, listener);
    }

    /**
     * Keeps at most one wheel dialog open: a previous one is dismissed before the new one is
     * built.
     */
    void showWheelDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // The current interval preselects its entry. When fromSeconds finds no matching
        // SnoozeDuration, the OneMin entry is selected instead.
        SnoozeDuration duration = SnoozeDuration.fromSeconds(sesame.autoLockInterval);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WheelView wheelView = new WheelView(getContext());
        wheelView.setSelectedTextColor(ColorUtil.getColor(getContext(), R.color.white));
        wheelView.setNormalTextColor(ColorUtil.getColor(getContext(), R.color.wheel_text_color_normal));
        wheelView.setBorderColor(ColorUtil.getColor(getContext(), R.color.wheel_color_border));
        wheelView.setOffset(2);
        wheelView.setItems(SnoozeDuration.getLabels(getContext()));
        wheelView.setSeletionIndex(duration == null ? SnoozeDuration.OneMin.ordinal() : duration.ordinal(), false);
        // Converts 220 dp to pixels for the current screen density.
        wheelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220.0F, getContext().getResources().getDisplayMetrics())));
        // WheelSelectListener handles the selection: it dismisses this dialog and applies the
        // interval.
        wheelView.setOnWheelViewListener(new WheelSelectListener(this));

        layout.addView(wheelView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        builder.setTitle(R.string.snooze_devices_label);

        final SesameSettingFragment fragment = this;

        // Cancelling only resyncs lockSwitch, while dismissing by any route clears the dialog
        // field.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                fragment.updateAutoConnectSwitch();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                fragment.dialog = null;
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    // endregion
}
