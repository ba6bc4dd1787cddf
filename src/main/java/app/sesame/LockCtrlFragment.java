/*
 * Screen for one lock device: a knob that reflects the device's lock state and angle, plus a
 * sliding panel with a battery/status tab and a history tab that host two child fragments. The
 * device comes from the "deviceId" argument in onCreate, or from the last used device in onResume,
 * and is taken from DeviceRegistry and handed to SesameManager. Between onResume and onPause the
 * fragment is registered on the default EventBus, and onMessageEvent turns device events into
 * knob, lock state and tab visibility refreshes. Tab taps slide the panel open and register the
 * shown child on the bus; slideOutPanel closes it and unregisters both children.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.animation.Animator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.model.SesameNotification;
import co.elvotor.sesame.model.UserData;
import co.elvotor.sesame.sesame.BatteryReplacementTutorialActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most update methods use the view fields without null checks, so they rely on onCreateView having
 * bound them first.
 */
public final class LockCtrlFragment extends Fragment implements LayoutProvider {
   /**
    * Device shown by this screen; stays null when neither the arguments nor the last used data
    * give an id. Listeners read it directly, and it also serves as the monitor around lockState.
    */
   SesameDevice2 sesame;

   /**
    * Its clickability doubles as a guard against repeat commands: KnobClickListener disables it,
    * and lock state updates or a successful connect re-enable it.
    */
   KnobView knobView;
    /**
     * Made visible after the panel slides in when a device is set, and hidden when slideOutPanel
     * starts.
     */
    View overlayView;

    /**
     * Tab layout inside the panel; the closed panel's translationY is the panel height minus this
     * layout's height.
     */
    RelativeLayout controlPanel;
    /**
     * Panel holding the tabs and the child fragments; translationY 0 means fully open.
     */
    public View panelView;
    /**
     * Child fragments found in onCreateView; onTabClick keeps at most the visible one registered
     * on the EventBus.
     */
    HistoryFragment historyFragment;
    StatusFragment statusFragment;
    /**
     * Tab views whose isSelected marks the open tab and decides which badge count is cleared when
     * that tab is left.
     */
    View historyTab;
    View batteryTab;

    private TextView historyBadge;
    private TextView statusBadge;
    private TextView titleText;
    private ImageView lockIcon;
    private TextView emptyText;
    private TextView subtitleText;
    private TextView lockStatusText;
    private ImageView alertIcon;
    /**
     * Shows the temporary notice set from showRemoveDialog.
     */
    ContentView messageView;
    /**
     * Id of the shown device, used for every SesameData, badge and registry lookup, even while
     * sesame is null.
     */
    public String deviceId;
    private long lastClickTime = 0;

    public LockCtrlFragment() {
    }

    /**
     * Picks the device from the "deviceId" argument. A missing bundle, or a null or empty id,
     * returns early and leaves sesame null, so onResume then tries the last used device.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            return;
        }
        String address = bundle.getString("deviceId");
        this.deviceId = address;
        if (!(address != null && !address.isEmpty())) {
            return;
        }
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        this.sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(address);
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        // The registry's object for this id becomes both this.sesame and SesameManager's current
        // device.
        SesameManager.instance.setSesame(sesame);
    }

    /**
     * Binds views and listeners and finds both child fragments, which start hidden. The panel's
     * closed position is set by KnobLayoutListener after the first layout, because view heights
     * are only known once layout has run.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_ctrl_fragment, container, false);
        this.titleText = (TextView) view.findViewById(R.id.lock_table_name_text);
        this.lockIcon = (ImageView) view.findViewById(R.id.lock_table_lock_toggle_image);
        this.emptyText = (TextView) view.findViewById(R.id.lock_table_empty_second_view);
        this.lockStatusText = (TextView) view.findViewById(R.id.lock_table_status_view);
        this.knobView = (KnobView) view.findViewById(R.id.lock_table_knob);
        this.knobView.setOnClickListener(new KnobClickListener(this));
        // The knob starts clickable; later lock state updates may turn that off.
        this.knobView.setClickable(true);
        this.controlPanel = (RelativeLayout) view.findViewById(R.id.tab_layout);
        this.batteryTab = view.findViewById(R.id.tab_battery);
        this.batteryTab.setOnClickListener(new StatusTabClickListener(this));
        this.historyTab = view.findViewById(R.id.tab_history);
        this.historyTab.setOnClickListener(new HistoryTabClickListener(this));
        this.historyBadge = (TextView) view.findViewById(R.id.history_badge);
        this.statusBadge = (TextView) view.findViewById(R.id.status_badge);
        this.subtitleText = (TextView) view.findViewById(R.id.lock_table_third_view);
        this.alertIcon = (ImageView) view.findViewById(R.id.icon_alert);
        this.overlayView = view.findViewById(R.id.transparent_view);
        this.panelView = view.findViewById(R.id.lock_table_panel);
        this.messageView = (ContentView) view.findViewById(R.id.messageView);
        this.statusFragment = (StatusFragment) getChildFragmentManager().findFragmentById(R.id.status_fragment);
        this.historyFragment = (HistoryFragment) getChildFragmentManager().findFragmentById(R.id.history_fragment);
        // A child's view may still be null at this point, so each hide is guarded.
        if (historyFragment.getView() != null) {
            historyFragment.getView().setVisibility(View.GONE);
        }
        if (statusFragment.getView() != null) {
            statusFragment.getView().setVisibility(View.GONE);
        }
        panelView.getViewTreeObserver().addOnGlobalLayoutListener(new KnobLayoutListener(this));
        return view;
    }

    /**
     * Restores the device if needed, hands it to SesameManager and DeviceStateMachineManager,
     * registers for events, and then refreshes badges, knob, lock state and tab visibility before
     * checking whether a fast login should run.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Logger.verbose("LockCtrlFragment", "onResume[+], mSesame: " + ((sesame == null) ? "null" : sesame.deviceId));

        // With no device from the arguments, the last used device is tried. An empty last id
        // leaves sesame null, and the rest of the resume work below is then skipped.
        if (sesame == null) {
            SesameData sesameData = SesameData.getLastUsedSesameData();
            String lastSesameAddress = (sesameData == null) ? "" : sesameData.getDeviceId();
            Logger.warn("LockCtrlFragment", "onResume[+], mSesame is null, try use last sesame, lastSesameAddress: " + String.valueOf(lastSesameAddress));
            if (!lastSesameAddress.isEmpty()) {
                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }
                if (DeviceRegistry.instance == null) {
                    DeviceRegistry.instance = new DeviceRegistry();
                }
                // The fallback device comes from the registry and deviceId is updated to match, so
                // later lookups by deviceId agree with sesame.
                this.sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(lastSesameAddress);
                this.deviceId = lastSesameAddress;
            }
        }

        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        // setSesame is called even when sesame is still null here.
        SesameManager.instance.setSesame(sesame);
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }
        if (sesame == null) {
            return;
        }
        // This runs on each resume with a device, after the manager has been given the current device.
        DeviceStateMachineManager.instance.lock(sesame.deviceId);

        // onResume can run many times, and EventBus throws when one object is registered twice, so
        // registration is checked first. onPause undoes it, so events reach this fragment only
        // while it is resumed.
        if (EventBus.getDefault().isRegistered(this) == false) {
            EventBus.getDefault().register(this);
        }

        updateBadges();
        updateKnob();
        updateLockState();
        updateButtonVisibility();

        // The fast login check runs on each resume with a device, and its answer decides whether
        // autoLogin runs.
        XmppSender xmppManager = XmppSender.getInstance();
        if (xmppManager.shouldTryFastLogin(this.getActivity())) {
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            AppState.Holder.autoLogin();
        }
    }

    /**
     * Stops event delivery while paused; onResume registers again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Events arrive on the main thread, so the handlers can touch views directly. Codes not
     * listed, or events for another device, end the switch with no effect.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(Procedure.ProcedureEvent event) {
        switch (event.code) {
            case 270: {
                GattEvent result = (GattEvent) event;
                // Only result 14 opens the battery replacement tutorial for the current device;
                // other results are ignored.
                if (result.result == 14) {
                    BatteryReplacementTutorialActivity.start(this.getActivity(), sesame.deviceId);
                    return;
                }
                break;
            }
            case 769: {
                ResultEvent result = (ResultEvent) event;
                // Only a successful result for request code 1585 refreshes tab visibility.
                if (result.requestCode == 1585 && result.success) {
                    updateButtonVisibility();
                }
                return;
            }
            // A successful connect for this device makes the knob clickable again and redraws its
            // track and angle. A failed connect, or one for another device, changes nothing.
            case 1281: {
                ConnectResultEvent msg = (ConnectResultEvent) event;
                if (!msg.success) {
                    return;
                }
                if (msg.deviceId != null && msg.deviceId.equals(this.sesame.deviceId)) {
                    this.knobView.setClickable(true);
                    this.updateKnob();
                    this.updateKnobAngle();
                    return;
                }
                break;
            }
            // Both codes only refresh which tabs are visible.
            case 1305:
            case 1306:
               updateButtonVisibility();
               return;
            case 1537: {
                DisconnectEvent disconnectEvent = (DisconnectEvent) event;
                // Codes 1537 and 1542 both refresh the lock state views, and only for the current
                // device.
                if (sesame != null && disconnectEvent.deviceId.equals(sesame.deviceId)) {
                    updateLockState();
                    return;
                }
                break;
            }
            case 1538: {
                DisconnectEvent disconnectEvent = (DisconnectEvent) event;
                // Besides the id check, Bluetooth must be ready before the knob is rotated.
                if (sesame != null && disconnectEvent.deviceId.equals(sesame.deviceId) && sesame.isBtReady()) {
                    this.updateKnobAngle();
                    // The name table only feeds the log line; values outside 0 to 6 are logged as
                    // UNKNOWN.
                    String lockStateName = "UNKNOWN";
                    switch (sesame.lockState) {
                        case 0:
                            lockStateName = "UNKNOWN";
                            break;
                        case 1:
                            lockStateName = "STATE_LOCK_COMMAND_SENDING";
                            break;
                        case 2:
                            lockStateName = "LOCKING";
                            break;
                        case 3:
                            lockStateName = "LOCKED";
                            break;
                        case 4:
                            lockStateName = "STATE_UNLOCK_COMMAND_SENDING";
                            break;
                        case 5:
                            lockStateName = "UNLOCKING";
                            break;
                        case 6:
                            lockStateName = "UNLOCKED";
                            break;
                        default:
                            break;
                    }
                    Logger.warn("LockCtrlFragment",
                            "onMessageEvent[+] " + "EVT_SESAME_UPDATE_SESAME_ANGLE" + ", " + "bt state" +
                            sesame.getBtState() + ", " + "mqtt state" + sesame.mqttInterface.state + ", " +
                            "lock state[" + lockStateName + "], " +
                            "isLockSet[" + sesame.isLockSet() + "], " +
                            "isLocked[" + sesame.isLocked() + "], " +
                            "isMoving[" + sesame.isMoving() + "], " +
                            "clickable[" + knobView.isClickable() + "]");
                    return;
                }
                break;
            }
            case 1542: {
                DisconnectEvent disconnectEvent = (DisconnectEvent) event;
                if (sesame != null && disconnectEvent.deviceId.equals(sesame.deviceId)) {
                    updateLockState();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the panel on the tab named by id: tab_battery shows the status child, and any other id
     * shows the history child. The tab being left has its badge count cleared, and the panel then
     * slides to translationY 0 over 500 ms. Reading or clearing a badge count throws a
     * RuntimeException when MemberPreference.preferences is unset.
     */
    final void onTabClick(int id) {
        // A registered device with permission 0 gets the removal dialog instead, and the panel
        // does not move.
        if (sesame != null && sesame.isRegistered() && sesame.getSesameData().getPermission() == 0) {
            showRemoveDialog();
            return;
        }
        if (id == R.id.tab_battery) {
            // Show Status fragment
            if (statusFragment.getView() != null) {
                statusFragment.getView().setVisibility(View.VISIBLE);
            }
            // The shown child is registered on the EventBus and the hidden one unregistered, so
            // only the visible tab receives events.
            if (!EventBus.getDefault().isRegistered(statusFragment)) {
                EventBus.getDefault().register(statusFragment);
            }
            String selectedId = deviceId;
            if (selectedId != null) {
                if (statusFragment.deviceId == null || !selectedId.equals(statusFragment.deviceId)) {
                    statusFragment.deviceId = selectedId;
                }
                // The status child's device is reloaded from the registry only when it is missing
                // or belongs to a different id; refresh then redraws the child.
                if (statusFragment.sesame == null || !statusFragment.sesame.deviceId.equals(statusFragment.deviceId)) {
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    String statusDeviceId = statusFragment.deviceId;
                    if (DeviceRegistry.instance == null) {
                        DeviceRegistry.instance = new DeviceRegistry();
                    }
                    statusFragment.sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(statusDeviceId);
                }
                statusFragment.refresh();
            }

            // Hide History fragment
            if (historyFragment.getView() != null) {
                historyFragment.getView().setVisibility(View.GONE);
            }
            if (EventBus.getDefault().isRegistered(historyFragment)) {
                EventBus.getDefault().unregister(historyFragment);
            }

            batteryTab.setSelected(true);

            // Leaving the history tab clears its badge count for this user and device and redraws
            // both badges.
            if (historyTab.isSelected()) {
                historyTab.setSelected(false);
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                SesameNotification.clearHistoryBadgeCount(MemberPreference.preferences.getString("user_id", ""), deviceId);
                updateBadges();
            }
        } else {
            // Show History fragment
            if (historyFragment.getView() != null) {
                historyFragment.getView().setVisibility(View.VISIBLE);
            }
            if (!EventBus.getDefault().isRegistered(historyFragment)) {
                EventBus.getDefault().register(historyFragment);
            }
            String selectedId = deviceId;
            if (selectedId != null) {
                if (historyFragment.deviceId == null || !selectedId.equals(historyFragment.deviceId)) {
                    historyFragment.deviceId = selectedId;
                }
                // Opening history restarts paging from the top: the list scrolls to 0, the loaded
                // count and end flag are reset, and loadHistory(0.0, 0.0) requests the first page.
                historyFragment.recyclerView.scrollToPosition(0);
                if (historyFragment.deviceId != null) {
                    historyFragment.noMoreData = false;
                    historyFragment.loadedCount = 0;
                    historyFragment.loadHistory(0.0, 0.0);
                    // reset the list footer
                    RecyclerView.Adapter adapter = historyFragment.adapter;
                    // The footer is the adapter's last item, at getItemCount() - 1. It is redrawn
                    // only when a shared HistoryFooter flag actually changes, switching it from
                    // the no-more state to loading.
                    if (HistoryFooter.showNoMore) {
                        HistoryFooter.showNoMore = false;
                        adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    }
                    RecyclerView.Adapter footerAdapter = historyFragment.adapter;
                    if (!HistoryFooter.showLoading) {
                        HistoryFooter.showLoading = true;
                        footerAdapter.notifyItemChanged(footerAdapter.getItemCount() - 1);
                    }
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    // The child gets the current history badge count for this user and device.
                    historyFragment.historyBadgeCount = SesameNotification.getHistoryBadgeCount(MemberPreference.preferences.getString("user_id", ""), historyFragment.deviceId);
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    String historyDeviceId = historyFragment.deviceId;
                    if (DeviceRegistry.instance == null) {
                        DeviceRegistry.instance = new DeviceRegistry();
                    }
                    SesameDevice2 historySesame = (SesameDevice2) DeviceRegistry.instance.getDevice(historyDeviceId);
                    Logger.debug("HistoryFragment", "Ble HistoryCount: "
                            + (historySesame != null && historySesame.ilockStatus != null
                            ? String.valueOf(historySesame.ilockStatus.historyCount) : "null"));
                    // When the device reports a historyCount above 0, the history is also
                    // requested from the device itself; the log line above shows that count, or
                    // null when it is unknown.
                    if (historySesame != null && historySesame.ilockStatus != null && historySesame.ilockStatus.historyCount > 0) {
                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }
                        SesameManager.loadHistoryFromSesame(historyFragment.deviceId);
                    }
                }
                // An empty guest user list for the device triggers a reload of the device's data.
                if (UserData.getAllGuestUserDataList(historyFragment.deviceId).isEmpty()) {
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }
                    SesameManager.reloadSesame(historyFragment.deviceId);
                }
            }

            // Hide Status fragment
            if (statusFragment.getView() != null) {
                statusFragment.getView().setVisibility(View.GONE);
            }
            if (EventBus.getDefault().isRegistered(statusFragment)) {
                EventBus.getDefault().unregister(statusFragment);
            }

            // Leaving the battery tab clears the battery badge count, mirroring the history case
            // above.
            if (batteryTab.isSelected()) {
                batteryTab.setSelected(false);
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                SesameNotification.clearBatteryBadgeCount(MemberPreference.preferences.getString("user_id", ""), deviceId);
                updateBadges();
            }
            // The history branch selects its tab last, while the battery branch selects first;
            // both orders leave exactly one tab selected.
            historyTab.setSelected(true);
        }

        // SlideInAnimatorListener completes the opening by showing the overlay, updating the
        // action bar and refreshing the badges.
        panelView.animate().translationY(0.0f).setDuration(500L).setListener(new SlideInAnimatorListener(this)).start();
    }

    /**
     * Sets which parts of the panel appear from the device's permission in SesameData. Permission
     * 0 or 1 shows the tab layout and both tabs. Any other value makes the tab layout INVISIBLE,
     * which keeps its space, and removes both tabs with GONE. For example, permission 2 hides the
     * layout and both tabs. The lock status text is hidden on each call.
     */
    private void updateButtonVisibility() {
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        SesameData.getSesameData(deviceId);
        lockStatusText.setVisibility(View.INVISIBLE);

        // the tabs are only offered for permission levels 0 and 1
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        SesameData sesameData = SesameData.getSesameData(deviceId);
        int panelVisibility;
        // The permission is read again before the layout is hidden, and the layout stays visible
        // if that second read gives 0 or 1.
        if (!(sesameData.getPermission() == 0 || sesameData.getPermission() == 1)) {
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            SesameData recheckedData = SesameData.getSesameData(deviceId);
            if (recheckedData.getPermission() == 0 || recheckedData.getPermission() == 1) {
                panelVisibility = View.VISIBLE;
            } else {
                panelVisibility = View.INVISIBLE;
            }
        } else {
            panelVisibility = View.VISIBLE;
        }
        controlPanel.setVisibility(panelVisibility);

        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        SesameData batteryData = SesameData.getSesameData(deviceId);
        int tabVisibility;
        if (batteryData.getPermission() == 0 || batteryData.getPermission() == 1) {
            tabVisibility = View.VISIBLE;
        } else {
            tabVisibility = View.GONE;
        }
        batteryTab.setVisibility(tabVisibility);

        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        SesameData historyData = SesameData.getSesameData(deviceId);
        if (historyData.getPermission() == 0 || historyData.getPermission() == 1) {
            tabVisibility = View.VISIBLE;
        } else {
            tabVisibility = View.GONE;
        }
        historyTab.setVisibility(tabVisibility);
    }

    /**
     * Draws the knob track for the device the registry holds under deviceId, then makes the knob
     * clickable. It does nothing when the knob view is unbound, no device is registered for the
     * id, or Bluetooth is not ready yet.
     */
    private void updateKnob() {
        if (knobView == null) {
            return;
        }
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);
        //sesame device should be set before this
        if (sesame == null) {
            Logger.warn("LockCtrlFragment", "updateKnob: sesame device should be set before this!");
            return;
        }
        if (!sesame.isBtReady()) {
            Logger.warn("LockCtrlFragment", "updateKnob: sesame has not connected yes!");
            return;
        }

        Logger.info("LockCtrlFragment", "updateKnob[+] AbsoluteAngleOfLockState=" + sesame.getBatteryLevel() + " RelativeAngleOfUnlockState=" + sesame.getAngleChanged() + " AngleRawOfLockState=" + sesame.getStatusFlags() + " AngleRawOfUnlockState=" + sesame.getStatusValue());

        // setupKnobTrack reads this.sesame, not the local device found above.
        setupKnobTrack();
        knobView.setClickable(true);
    }

    /**
     * Rotates the knob to the device's normalized angle. It is skipped when there is no device or
     * the fragment is not added, since the views and activity may be gone then.
     */
    private void updateKnobAngle() {
        if (this.sesame == null) {
            return;
        }
        if (!this.isAdded()) {
            return;
        }
        double angle = this.sesame.getNormalizedDegrees();
        if (this.knobView != null) {
            this.knobView.rotateTo(angle);
        }
    }

    /**
     * Shows the knob, builds its track from the device's battery level and changed angle, and
     * schedules the current angle. Setting trackReady stops updateLockState from rebuilding the
     * track on status 5. It needs sesame to be set.
     */
    private void setupKnobTrack() {
        knobView.setVisibility(View.VISIBLE);
        knobView.setupTrack(sesame.getBatteryLevel(), sesame.getAngleChanged());
        knobView.scheduleAngle(sesame.getNormalizedDegrees(), true);
        knobView.trackReady = true;
        knobView.trackView.setVisibility(View.VISIBLE);
    }


    /**
     * Reads the history and status badge counts for the stored user_id and deviceId and writes
     * them into the two badges. Each badge is visible only for a count above 0, and INVISIBLE
     * keeps its space; for example, a count of 0 still sets the text "0" but hides the badge.
     * Throws when MemberPreference.preferences is unset.
     */
    final void updateBadges() {
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        int historyBadgeCount = SesameNotification.getHistoryBadgeCount(MemberPreference.preferences.getString("user_id", ""), deviceId);

        this.historyBadge.setText(String.valueOf(historyBadgeCount));
        this.historyBadge.setVisibility((historyBadgeCount > 0) ? View.VISIBLE : View.INVISIBLE);

        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        int statusBadgeCount = SesameNotification.getStatusBadgeCount(MemberPreference.preferences.getString("user_id", ""), deviceId);
        this.statusBadge.setText(String.valueOf(statusBadgeCount));
        this.statusBadge.setVisibility((statusBadgeCount > 0) ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Sets knob clickability from the device's lockState: states 1, 2, 4 and 5 (sending or moving)
     * disable it, states 3 and 6 (settled) enable it, and 0 or unknown values leave it unchanged.
     * It holds the same monitor that KnobClickListener holds while deciding on a tap.
     */
    private void updateKnobByLockState() {
        synchronized (sesame) {
            switch (sesame.lockState) {
                case 1: // lock command sending
                case 2: // locking
                    if (knobView.isClickable()) {
                        knobView.setClickable(false);
                    }
                    break;
                case 3: // locked
                case 6: // unlocked
                    if (!knobView.isClickable()) {
                        knobView.setClickable(true);
                        Logger.info("LockCtrlFragment", "updateKnobByLockState[+], mKnobView can click now!");
                    }
                    break;
                case 4: // unlock command sending
                case 5: // unlocking
                    if (knobView.isClickable()) {
                        knobView.setClickable(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refreshes the lock area for the current lockState. It does nothing when the fragment is not
     * added or has no device.
     */
    private void updateLockState() {
        if (!isAdded()) {
            return;
        }
        if (sesame == null) {
            return;
        }

        // lockState is read once under the device's monitor, and the visibility choice below uses
        // that copy.
        int ls;
        synchronized (sesame) {
            ls = sesame.lockState;
        }

        // Status 0 shows the empty text in place of the knob; status 3 also shows the lock and
        // alert icons; the other statuses update clickability and only status 5 makes sure the track exists.
        switch (ls) {
            case 0:
                emptyText.setVisibility(View.VISIBLE);
                knobView.setVisibility(View.INVISIBLE);
                lockIcon.setVisibility(View.GONE);
                alertIcon.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
            case 4:
            case 6:
                emptyText.setVisibility(View.GONE);
                knobView.setVisibility(View.VISIBLE);
                lockIcon.setVisibility(View.GONE);
                alertIcon.setVisibility(View.GONE);
                updateKnobByLockState();
                break;
            case 3:
                emptyText.setVisibility(View.GONE);
                knobView.setVisibility(View.VISIBLE);
                lockIcon.setVisibility(View.VISIBLE);
                alertIcon.setVisibility(View.VISIBLE);
                updateKnobByLockState();
                break;
            case 5:
                emptyText.setVisibility(View.GONE);
                knobView.setVisibility(View.VISIBLE);
                lockIcon.setVisibility(View.GONE);
                alertIcon.setVisibility(View.GONE);
                updateKnobByLockState();
                if (!knobView.trackReady) {
                    setupKnobTrack();
                }
                break;
            default:
        }
        // Title and subtitle both get the device's status string, for every status including
        // unknown ones.
        titleText.setText(sesame.getStatusStringRes());
        subtitleText.setText(sesame.getStatusStringRes());
    }

    /**
     * Closes the panel over 500 ms, moving it down by its height minus the tab layout's height,
     * the same closed position KnobLayoutListener sets. At the start, the overlay is hidden, and
     * BaseActivity hosts get a new title and a visible progress view. At the end, the selected
     * tab's badge is cleared, both tabs are deselected, and both children are hidden and
     * unregistered.
     */
    public final void slideOutPanel() {
        this.panelView.animate().translationY(this.panelView.getHeight() - this.controlPanel.getHeight()).setDuration(500L).setListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator it) {
                overlayView.setVisibility(View.INVISIBLE);
                if (LockCtrlFragment.this.getActivity() instanceof BaseActivity) {
                    (((BaseActivity)getActivity())).setActionBarTitle(2131230917);
                    (((BaseActivity)getActivity())).progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onAnimationEnd(Animator it) {
                // Only a selected tab has its badge cleared; with no tab selected, nothing is
                // cleared.
                if (batteryTab.isSelected()) {
                    batteryTab.setSelected(false);
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    SesameNotification.clearBatteryBadgeCount(MemberPreference.preferences.getString("user_id", ""), deviceId);
                    updateBadges();
                }

                if (historyTab.isSelected()) {
                    historyTab.setSelected(false);
                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    SesameNotification.clearHistoryBadgeCount(MemberPreference.preferences.getString("user_id", ""), deviceId);
                    updateBadges();
                }
                if (statusFragment.getView() != null) {
                    statusFragment.getView().setVisibility(View.GONE);
                }
                if (historyFragment.getView() != null) {
                    historyFragment.getView().setVisibility(View.GONE);
                }
                // With both children unregistered, neither receives events while the panel is
                // closed, until onTabClick registers one again.
                if (EventBus.getDefault().isRegistered(statusFragment)) {
                    EventBus.getDefault().unregister(statusFragment);
                }
                if (EventBus.getDefault().isRegistered(historyFragment)) {
                    EventBus.getDefault().unregister(historyFragment);
                }

            }

            @Override
            public final void onAnimationCancel(Animator it) {
            }

            @Override
            public final void onAnimationRepeat(Animator it) {
            }
        }).start();
    }

    /**
     * Shows a two-button alert about removing the device. The first button opens the device
     * settings by the device's name. The second button shows the offline dialog and stops when
     * XmppSender's state is not 4. Otherwise it shows a notice in messageView, schedules hiding it
     * after 10 seconds, and asks SesameManager to unregister the device.
     */
    final void showRemoveDialog() {
        // Read now and captured by the button listener below, which runs later.
        final String content = getString(R.string.connected_by_another_device);
        DialogFactory.showDialog(getActivity(), getString(R.string.dialog_alert_default_title), getString(R.string.if_remove_sesame_dialog_title), getString(R.string.remove_sesame), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                DeviceSettingsOpener.open(getActivity(), LockCtrlFragment.this.sesame.getSesameData().getDeviceName());
            }
        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                XmppSender xmppManager = XmppSender.getInstance();
                if (!(xmppManager.state == 4)) {
                    DialogFactory.showOfflineDialog(getContext(), (DialogInterface.OnDismissListener) null);
                    return;
                }
                if (messageView != null) {
                    messageView.setMessage(content);
                    // MessageResetRunnable hides the notice 10000 ms later; ShowMessageRunnable
                    // also shows it through the view's own queue rather than at once.
                    messageView.postDelayed(new MessageResetRunnable(LockCtrlFragment.this), 10000L);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new ShowMessageRunnable(LockCtrlFragment.this));
                    }
                }
                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }
                // Unregistering goes ahead even when messageView is null.
                SesameManager.unregisterSesame(LockCtrlFragment.this.sesame.deviceId);
            }
        });
    }
}
