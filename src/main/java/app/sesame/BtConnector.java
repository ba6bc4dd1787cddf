/*
 * Runs Bluetooth LE connection setup as a fixed list of named steps for three kinds of device: a
 * gateway (the outer BtConnector), a SesameConnection (ConnectSesameHandler) and a SesameDevice2
 * (ConnectSesameIlockHandler). executeStep starts one step's GATT call or CmdEngine task. The
 * GattEvent that answers it arrives on the main thread through EventBus, passes the device-address
 * filter in handleGattResult and leads to advanceStep or onConnectFail. The connect step posts the
 * runner to a main-looper Handler, so run() opens the link and stores it in the device's
 * btContext. Each step works under the device object's monitor. A finished run unregisters, sets
 * the device's BT state (6 on success, 2 on failure) and posts a ConnectResultEvent.
 */
package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Gateway runner. start registers it on EventBus and runs the five steps named in the constructor,
 * one at a time, and each step's result comes back through onMessageEvent. It implements Runnable
 * so the connect step can post it to the main looper, where run opens the GATT link. One instance
 * serves one GatewayDevice, and every step holds that device's monitor while it touches btContext.
 */
public final class BtConnector implements Runnable {

    public static final class StringIds {

        public static final int common_google_play_services_enable_button = 2131689662;
        public static final int common_google_play_services_enable_text = 2131689663;
        public static final int common_google_play_services_enable_title = 2131689664;
        public static final int common_google_play_services_install_button = 2131689665;
        public static final int common_google_play_services_install_text = 2131689666;
        public static final int common_google_play_services_install_title = 2131689667;
        public static final int common_google_play_services_notification_channel_name = 2131689668;
        public static final int common_google_play_services_notification_ticker = 2131689669;
        public static final int common_google_play_services_unknown_issue = 2131689670;
        public static final int common_google_play_services_unsupported_text = 2131689671;
        public static final int common_google_play_services_update_button = 2131689672;
        public static final int common_google_play_services_update_text = 2131689673;
        public static final int common_google_play_services_update_title = 2131689674;
        public static final int common_google_play_services_updating_text = 2131689675;
        public static final int common_google_play_services_wear_update_text = 2131689676;
        public static final int common_open_on_phone = 2131689677;
        public static final int fcm_fallback_notification_channel_label = 2131689752;
        public static final int place_autocomplete_clear_button = 2131690064;
        public static final int place_autocomplete_search_hint = 2131690065;
        public static final int gcm_fallback_notification_channel_label = 2131689855;
        public static final int common_signin_button_text = 2131689678;
        public static final int common_signin_button_text_long = 2131689679;
    }

    public static final class LayoutIds {

        public static final int place_autocomplete_fragment = 2131427466;
        public static final int place_autocomplete_item_powered_by_google = 2131427467;
        public static final int place_autocomplete_item_prediction = 2131427468;
        public static final int place_autocomplete_progress = 2131427469;
    }

    /**
     * Each int array below is paired with index constants that give positions in it. For example,
     * SignInButton_scopeUris = 3 picks the fourth entry of SignInButton. The SignInButton indices
     * are declared out of order but still cover 0 to 4.
     */
    public static final class StyleableAttrs {

        public static final int[] LoadingImageView = new int[] {
                        2130968672,
                        2130968800,
                        2130968801
        };

        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] MapAttrs = new int[] {
                        2130968617,
                        2130968655,
                        2130968656,
                        2130968657,
                        2130968658,
                        2130968659,
                        2130968660,
                        2130968661,
                        2130968833,
                        2130968834,
                        2130968835,
                        2130968836,
                        2130968862,
                        2130968865,
                        2130969013,
                        2130969014,
                        2130969015,
                        2130969016,
                        2130969017,
                        2130969018,
                        2130969019,
                        2130969022,
                        2130969041
        };
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiTiltGestures = 18;
        public static final int MapAttrs_uiZoomControls = 19;
        public static final int MapAttrs_uiZoomGestures = 20;
        public static final int MapAttrs_useViewLifecycle = 21;
        public static final int MapAttrs_zOrderOnTop = 22;

        public static final int[] SignInButton = new int[] {
                        2130968649,
                        2130968654,
                        2130968694,
                        2130968905,
                        2130968963
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 2;
        public static final int SignInButton_button_style = 1;
        public static final int SignInButton_scopeUris = 3;
        public static final int SignInButton_text = 4;

    }

    /**
     * Connection runner for one SesameConnection. Four steps run in order: connect, discover
     * services, enable notifications on the key characteristic, and read the app version. Each
     * step is started by executeStep and finished by a GattEvent handled in handleGattResult.
     * There is no start method here: a run begins with a call to executeStep. Events reach the
     * runner only while it is registered on EventBus, which onConnectSuccess and onConnectFail
     * undo.
     */
    public static final class ConnectSesameHandler implements Runnable {
        /**
         * Error code reported by onConnectFail. Each step sets its own value before doing any
         * work, so a failure reports the step that was running: 1285 connect, 1287 discover, 1295
         * notification, 1297 command. A connect event reporting any state but connected overwrites
         * it with 1284.
         */
        private int resultCode;

        private SesameConnection connection;

        /**
         * Name of the step awaiting its result, or null when no run is active. onMessageEvent
         * drops every event while it is null, and advanceStep uses its position in steps to pick
         * the next step.
         */
        public String currentStep;

        public List<String> steps;

        private Handler handler;

        /**
         * Set to -1 at construction and whenever a run ends, in either outcome.
         */
        public int failIndex;

        /**
         * Moves to the step after currentStep, or ends the run with onConnectSuccess when
         * currentStep is the last one. Example: from STEP_GATT_ENABLE_RX_NOTIFICATION (index 2) it
         * runs index 3, the app-version read. From index 3 the next index, 4, equals the list size
         * of 4, so the run succeeds. A null or unknown currentStep makes it do nothing, so a call
         * after the run has ended has no effect.
         */
        private void advanceStep() {
            int stepIndex;
            String nextStep;

            if (currentStep == null) {
                return;
            }
            stepIndex = steps.indexOf(currentStep);
            if(stepIndex<0) {
                return;
            }

            stepIndex += 1;
            if(stepIndex>=steps.size()) {
                onConnectSuccess();
                return;
            }
            nextStep = steps.get(stepIndex);
            executeStep(nextStep);
        }

        public ConnectSesameHandler() {

        }

        /**
         * Builds the fixed step order and a Handler on the main looper. The order of stepNames is
         * also the numbering reported as ConnectResultEvent.step on failure, so reordering it
         * changes what subscribers receive.
         */
        public ConnectSesameHandler(SesameConnection connection) {
            String[] stepNames;

            stepNames =  new String[] {
                            "STEP_GATT_CONNECT",
                            "STEP_GATT_DISCOVER_SERVICES",
                            "STEP_GATT_ENABLE_RX_NOTIFICATION",
                            "STEP_GATT_SEND_CMD_READ_APP_VERSION"
            };
            // Arrays.asList gives a fixed-size list, and indexOf on it is how steps are located,
            // so step names must stay unique.
            steps = Arrays.asList(stepNames);


            this.handler = new Handler(Looper.getMainLooper());
            this.failIndex = -1;
            this.connection = connection;
        }

        /**
         * Starts the GATT work for one step and returns at once. Completion comes later as a
         * GattEvent, unless the step calls advanceStep or onConnectFail directly. Every step sets
         * resultCode and currentStep first, so the event handler and the failure report both see
         * the step in progress.
         */
        public void executeStep(String step) {

            // stop if the connection was aborted
            synchronized(this.connection) {
                // An aborted connection leaves the run as it is: no step starts, currentStep keeps
                // its value and no result event is posted.
                if (!this.connection.reconnectable) {
                    return;
                }
            }

            switch(step) {
                case "STEP_GATT_CONNECT": {

                    Logger.trace();

                    this.resultCode = 1285;
                    this.currentStep = step;

                    // A break inside this monitor block leaves the whole switch. The early exits
                    // below therefore end the step without posting a connect and without failing,
                    // and the step then waits for a code 260 event.
                    synchronized(this.connection) {
                        // With no btContext, or a BT state equal to STATE_DISCONNECTED (0), there
                        // is nothing to connect on.
                        if (this.connection.btContext == null || this.connection.getBtState() == BluetoothProfile.STATE_DISCONNECTED ) {
                            break;
                        }
                        try {
                            // When a GATT handle already exists and the platform BluetoothManager
                            // reports it connected or connecting, no second connect is started.
                            if (this.connection.btContext.gatt != null) {
                                if (BleManager.instance == null) {
                                    BleManager.instance = new BleManager();
                                }
                                int state = BleManager.instance.bluetoothManager.getConnectionState(this.connection.btContext.device, BluetoothProfile.GATT);
                                if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
                                    break;
                                }
                            }
                            // Connecting happens in run(), posted to the main looper, so this call
                            // returns before the link is opened. The outcome arrives as a code 260
                            // GattEvent handled in handleGattResult.
                            handler.post(this);
                        } catch (Exception e) {
                            // command sent failed, terminate process.
                            onConnectFail();
                        }
                    }
                }
                break;

                case "STEP_GATT_DISCOVER_SERVICES": {

                    Logger.trace();

                    this.resultCode = 1287;
                    this.currentStep = step;

                    synchronized(this.connection) {
                        boolean result = false;
                        try {
                            // discoverServices returns false when the request could not be
                            // started. That, a null handle or any exception leaves result false
                            // and fails the run. A request that starts is answered by a code 261
                            // event.
                            result = this.connection.btContext.gatt.discoverServices();
                        } catch (Exception e) {
                        }

                        if (!result) {
                            // command sent failed, terminate process.
                            onConnectFail();
                        }
                    }
                }
                break;

                case "STEP_GATT_ENABLE_RX_NOTIFICATION": {

                    Logger.trace();

                    this.resultCode = 1295;
                    this.currentStep = step;

                    synchronized(this.connection) {

                        BluetoothGattDescriptor descriptor = null;

                        // The client configuration descriptor of the key characteristic is looked
                        // up only when btContext and keyCharacteristic exist. Otherwise the run
                        // fails.
                        if (this.connection.btContext != null && this.connection.btContext.keyCharacteristic != null) {

                            descriptor = this.connection.btContext.keyCharacteristic.getDescriptor(GattUuids.clientConfigUuid);

                        } else {
                            // terminate process.
                            onConnectFail();
                        }

                        if (descriptor != null) {
                            byte[] values = descriptor.getValue();
                            // Only a descriptor not already holding ENABLE_NOTIFICATION_VALUE is
                            // written. The comparison uses the value cached on the local
                            // descriptor object.
                            if (!Arrays.equals(values, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {

                                boolean result1 = false;
                                boolean result2 = false;
                                try {
                                    // setCharacteristicNotification turns on notification delivery
                                    // in the local stack, and writing the descriptor asks the
                                    // remote device to send notifications. Both calls must start
                                    // for the step to wait for the code 265 write result. An
                                    // exception after the first call leaves result2 false.
                                    result1 = this.connection.btContext.gatt.setCharacteristicNotification(this.connection.btContext.keyCharacteristic, true);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    result2 = this.connection.btContext.gatt.writeDescriptor(descriptor);


                                } catch (Exception e) {
                                    // command sent failed, terminate process.
                                }

                                // Non-short-circuit AND of two flags that are already computed. It
                                // is true only when both calls returned true.
                                boolean result = (result1 & result2);
                                if (!result) {
                                    // terminate process.
                                    onConnectFail();
                                }
                            } else {
                                // already enabled notification, terminate process.
                                onConnectFail();
                            }
                        } else {
                            // terminate process.
                            onConnectFail();
                        }
                    }
                }
                break;

                case "STEP_GATT_SEND_CMD_READ_APP_VERSION": {

                    Logger.trace();

                    this.resultCode = 1297;
                    this.currentStep = step;

                    synchronized(this.connection) {

                        // Only an owned connection sends the app-version read. Otherwise the step
                        // is skipped, and advanceStep, finding this to be the last step, ends the
                        // run with success.
                        if (this.connection.isOwned()) {

                            // The read is queued on the shared CmdEngine, which is created on
                            // first use. Its answer is expected as a code 270 event with
                            // commandCode 304.
                            SesameV2CmdTask2 task = new SesameV2CmdTask2(this.connection, CmdType.CMD_READ, ItemType.ITEM_APP_VERSION);

                            if (CmdEngine.instance == null) {
                                CmdEngine.instance = new CmdEngine();
                            }
                            CmdEngine.instance.submitCommand(task);

                        } else {

                            // next step.
                            advanceStep();
                        }

                    }
                }
                break;
            }
        }

        /**
         * Receives GattEvents on the main thread while this runner is registered. Six codes are
         * forwarded to handleGattResult together with the current step. Any exception there is
         * logged with the device id and swallowed, so it never propagates into EventBus.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(GattEvent event) {

            String step;

            switch (event.code) {
                case 260:
                case 261:
                case 264:
                case 265:
                case 270:
                case 271: {
                    try {
                        step = this.currentStep;
                        // With no run in progress, the event is ignored.
                        if (step != null) {
                            this.handleGattResult(step, event);
                        }
                    } catch (Exception e) {
                        Logger.debug("ConnectSesameHandler", "[" + this.connection.deviceId + "], exception: " + e.toString());
                    }
                }
            }
        }

        /**
         * Status carried by the last connect event that did not report STATE_CONNECTED.
         */
        private int lastStatus;

        /**
         * Matches an event to the step in progress. Events from other device addresses are dropped
         * first. Each step then acts only on its own event code: 260 connect, 261 discovery, 265
         * descriptor write, 270 command result. Any other event leaves the step waiting.
         */
        private void handleGattResult(String step, GattEvent event) {

            String logDetail = "";

            switch (event.code) {
                case 260:
                case 261:
                case 264:
                case 265:
                case 270:
                case 271: {
                    // filter gatt result of current device.

                    if (!event.address.contentEquals(this.connection.deviceId)) {
                        return;
                    }


                    // The step name chooses the handler. A step whose expected code differs from
                    // event.code falls through to the break and keeps waiting.
                    switch (step) {

                        case "STEP_GATT_CONNECT": {
                            if (event.code == 260) {
                                logDetail = "handleGattConnectResult[+], mNewState:" + StateLabels.connectionStateName(event.newState);
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.connection) {

                                    if (event.newState == BluetoothProfile.STATE_CONNECTED) {

                                        try {
                                            // Waits up to 800 ms on the connection's monitor
                                            // before the next step. wait releases the monitor
                                            // meanwhile, and a notify on the connection or an
                                            // interrupt ends the wait early. The interrupt is
                                            // swallowed and the run continues.
                                            connection.wait(800);
                                        } catch (InterruptedException e) {
                                        }

                                        // BT state 5 holds from here until onConnectSuccess sets 6
                                        // or onConnectFail sets 2.
                                        this.connection.setBtState(5);

                                        this.advanceStep();

                                    } else {
                                        // Any other new state fails the run with error code 1284
                                        // instead of the step's 1285, and its status is kept in
                                        // lastStatus.
                                        this.lastStatus = event.status;
                                        this.resultCode = 1284;
                                        this.onConnectFail();
                                        break;
                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_DISCOVER_SERVICES": {
                            if (event.code == 261) {
                                // Discovery results go through handleServicesDiscovered, which
                                // stores the characteristics that the later steps use.
                                handleServicesDiscovered(event);
                            }
                        }
                        break;

                        case "STEP_GATT_ENABLE_RX_NOTIFICATION": {

                            if (event.code == 265) {
                                // Compared by reference, so the event must carry the same
                                // descriptor object that the stored key characteristic returns.
                                // Writes to other descriptors are ignored and the step keeps
                                // waiting.
                                BluetoothGattDescriptor descriptor =
                                        this.connection.btContext.keyCharacteristic.getDescriptor(GattUuids.clientConfigUuid);
                                if (event.descriptor != descriptor) {
                                    return;
                                }

                                logDetail = "handleGattEnableRxNotificationResult[+], status: " + StateLabels.gattStatusName(event.status) + "";
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.connection) {
                                    if (event.status == BluetoothGatt.GATT_SUCCESS) {
                                        advanceStep();
                                    } else {
                                        // terminate
                                        onConnectFail();
                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_SEND_CMD_READ_APP_VERSION": {

                            // Only the result of command 304 ends this step. Results of other
                            // queued commands are ignored.
                            if (event.code == 270
                                    && event.commandCode == 304) {

                                logDetail = "handleGattSendCmdReadAppVersionResult[+], commandSuccess: " + event.success + ", result: " + event.result;
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.connection) {

                                    // Success advances past the last step, which ends the run
                                    // through onConnectSuccess.
                                    if (event.success) {
                                        // next step.
                                        advanceStep();
                                    } else {
                                        // terminate process.
                                        onConnectFail();
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
              default: {
                    break;
                }
            }


        }

        /**
         * Ends a run with success. Under the connection's monitor it clears currentStep and
         * failIndex so later events are ignored, unregisters from EventBus and sets BT state 6.
         * The 1281 result, carrying the device id, the name and success = true, is posted after
         * the monitor is released.
         */
        private void onConnectSuccess() {
            ConnectResultEvent result;

            synchronized (this.connection) {

                this.currentStep = null;
                this.failIndex = -1;

                // Unregistering stops further GattEvents from reaching this runner. The
                // isRegistered check keeps a second ending from unregistering again.
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                Logger.info("ConnectSesameHandler", "onSuccess[+]" + ", EVT_ASYNC_ACTION_CONNECT_SESAME_DONE, sesame: " + this.connection.deviceId + " " + this.connection.getSesameData().getDeviceName());

                this.connection.setBtState(6);

            }

            // notification
            result = new ConnectResultEvent(1281);
            result.deviceId = this.connection.deviceId;
            result.deviceName = this.connection.getSesameData().getDeviceName();
            result.success = true;
            // Subscribers get deviceId, deviceName and success = true, but no step index or error
            // code.
            EventBus.getDefault().post(result);

        }

        /**
         * Ends a run with failure. It clears the run state, unregisters, asks CmdEngine to pause
         * tasks by the SESAME_CMD_TASK tag, and drops the GATT link if the platform reports it
         * connecting or connected. It then refreshes the GATT handle, sets BT state 2 and posts a
         * 1281 result with success = false. Callers often already hold the connection's monitor.
         * Java monitors are reentrant, so the synchronized blocks here re-enter that monitor
         * without blocking.
         */
        private void onConnectFail() {

            ConnectResultEvent result;
            String logDetail;
            BluetoothGatt gatt;
            BluetoothDevice device;

            // The failing step's index is taken before currentStep is cleared, and a null or
            // unknown step gives -1. Example: a failed discoverServices reports step 1 with
            // errorCode 1287.
            int step = this.steps.indexOf(this.currentStep);

            this.currentStep = null;
            this.failIndex = -1;

            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            // The pause request goes out before the link is dropped, and CmdEngine is created
            // first if it is missing.
            CmdEngine.instance.pauseMatching("SESAME_CMD_TASK");

            synchronized(this.connection) {
                if (this.connection.btContext != null && this.connection.btContext.gatt != null) {

                    if (BleManager.instance == null) {
                        BleManager.instance = new BleManager();
                    }

                    gatt = this.connection.btContext.gatt;
                    device = this.connection.btContext.device;

                    try {
                        // The connection state is queried through the platform BluetoothManager,
                        // and a connecting or connected link is disconnected. Any exception from
                        // the query or the disconnect is ignored, so the cleanup still goes on.
                        if (gatt != null && (BleManager.getInstance().bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)== BluetoothProfile.STATE_CONNECTING ||BleManager.getInstance().bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)==BluetoothProfile.STATE_CONNECTED)) {
                            gatt.disconnect();
                        }

                    } catch (Exception e) {}
                    if (this.connection.btContext.gatt != null) {

                        if (BleManager.instance == null) {
                            BleManager.instance = new BleManager();
                        }
                        // refreshGatt runs whenever a GATT handle exists, whether or not a
                        // disconnect was issued.
                        BleManager.refreshGatt(this.connection.btContext.gatt);
                    }
                }
            }

            // notification.
            logDetail = "onFail[+], EVT_ASYNC_ACTION_CONNECT_SESAME_DONE, step: " + step;
            Logger.debug("ConnectSesameHandler", logDetail);

            synchronized (this.connection) {
                // State 2 is set and the failure result is posted while the monitor is held. The
                // event carries the step index and the resultCode of the failing step, and no
                // device name.
                this.connection.setBtState(2);

                result = new ConnectResultEvent(1281);
                result.deviceId = this.connection.deviceId;
                result.success = false;
                result.step = step;
                result.errorCode = this.resultCode;
                EventBus.getDefault().post(result);
            }
        }


        /**
         * Handles a code 261 discovery result. On GATT_SUCCESS it logs every discovered service
         * and characteristic UUID, then looks up the sesame service. It stores that service and
         * its write and key characteristics in btContext before advancing. A non-success status
         * fails the run.
         */
        private void handleServicesDiscovered(GattEvent event) {

            String logDetail = "";
            logDetail = "handleGattServicesDiscoveryResult[+], status:" + StateLabels.gattStatusName(event.status);
            Logger.info("ConnectSesameHandler", logDetail);

            synchronized(this.connection) {
                if (event.status == BluetoothGatt.GATT_SUCCESS) {

                    for (BluetoothGattService s : event.gatt.getServices()) {
                        Logger.info("ConnectSesameHandler", "handleGattServicesDiscoveryResult[+], service:" + s.getUuid().toString());
                        for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                            Logger.info("ConnectSesameHandler", "handleGattServicesDiscoveryResult[+], character:" + c.getUuid().toString());
                        }
                    }


                    // getService returns null when the device exposes no service with that UUID.
                    BluetoothGattService service = event.gatt.getService(GattUuids.sesameServiceUuid);

                    if ( service != null) {
                        this.connection.btContext.commandService = service;
                        // getCharacteristic returns null for a missing characteristic. A null
                        // keyCharacteristic makes the notification step fail.
                        this.connection.btContext.writeCharacteristic = service.getCharacteristic(GattUuids.writeUuid);
                        this.connection.btContext.keyCharacteristic = service.getCharacteristic(GattUuids.keyUuid);

                        advanceStep();
                    }
                } else {
                    // terminate process
                    onConnectFail();
                }
            }
        }

        /**
         * Runs on the main looper after STEP_GATT_CONNECT posts it. It asks BleManager to open a
         * GATT connection to the stored device and saves the returned handle in btContext. Every
         * later step and onConnectFail read the handle from there.
         */
        @Override
        public void run() {

            // btContext is read into a local before connecting, so the handle goes into the same
            // GattHandles object the connect was made for.
            GattHandles handles = this.connection.btContext;

            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }

            BluetoothGatt g = BleManager.instance.connectGatt(this.connection.btContext.device);

            handles.gatt = g;
        }

        public static final int adjust_height = 2131296320;
        public static final int adjust_width = 2131296321;
        public static final int auto = 2131296326;
        public static final int button = 2131296344;
        public static final int center = 2131296352;
        public static final int dark = 2131296389;
        public static final int hybrid = 2131296535;
        public static final int icon_only = 2131296538;
        public static final int light = 2131296556;
        public static final int none = uk.co.chrisjenx.calligraphy.R.id.none;
        public static final int normal = no.nordicsemi.android.dfu.R.id.normal;
        public static final int place_autocomplete_clear_button = 2131296636;
        public static final int place_autocomplete_powered_by_google = 2131296637;
        public static final int place_autocomplete_prediction_primary_text = 2131296638;
        public static final int place_autocomplete_prediction_secondary_text = 2131296639;
        public static final int place_autocomplete_progress = 2131296640;
        public static final int place_autocomplete_search_button = 2131296641;
        public static final int place_autocomplete_search_input = 2131296642;
        public static final int place_autocomplete_separator = 2131296643;
        public static final int progressBar = 2131296644;
        public static final int radio = uk.co.chrisjenx.calligraphy.R.id.radio;
        public static final int satellite = 2131296659;
        public static final int standard = 2131296783;
        public static final int terrain = 2131296817;
        public static final int text = no.nordicsemi.android.dfu.R.id.text;
        public static final int text2 = no.nordicsemi.android.dfu.R.id.text2;
        public static final int toolbar = 2131296829;
        public static final int wide = 2131296860;
        public static final int wrap_content = uk.co.chrisjenx.calligraphy.R.id.wrap_content;

    }

    /**
     * Connection runner for one SesameDevice2, with seven steps. They connect, discover the
     * service, read the ilock status, enable notifications on txCharacteristic, send a
     * reset-timeout command, read the ilock value and enable notifications on readCharacteristic.
     * startFromStep begins a run. The int it receives is kept in failIndex and, once every step
     * succeeds, selects a follow-up lock or unlock action in onConnectSuccess.
     */
    public static final class ConnectSesameIlockHandler implements Runnable {

        public static final int common_full_open_on_phone = 2131230841;
        public static final int common_google_signin_btn_icon_dark = 2131230842;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230843;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230844;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230845;
        public static final int common_google_signin_btn_icon_disabled = 2131230846;
        public static final int common_google_signin_btn_icon_light = 2131230847;
        public static final int common_google_signin_btn_icon_light_focused = 2131230848;
        public static final int common_google_signin_btn_icon_light_normal = 2131230849;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230850;
        public static final int common_google_signin_btn_text_dark = 2131230851;
        public static final int common_google_signin_btn_text_dark_focused = 2131230852;
        public static final int common_google_signin_btn_text_dark_normal = 2131230853;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230854;
        public static final int common_google_signin_btn_text_disabled = 2131230855;
        public static final int common_google_signin_btn_text_light = 2131230856;
        public static final int common_google_signin_btn_text_light_focused = 2131230857;
        public static final int common_google_signin_btn_text_light_normal = 2131230858;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230859;
        public static final int googleg_disabled_color_18 = 2131230875;
        public static final int googleg_standard_color_18 = 2131230876;
        public static final int places_ic_clear = 2131230983;
        public static final int places_ic_search = 2131230984;
        public static final int powered_by_google_dark = 2131230985;
        public static final int powered_by_google_light = 2131230986;

        /**
         * Error code of the step in progress, reported by onConnectFail: 1285 connect, 1287
         * discover, 1295 for both notification steps, 1297 for the three command steps. It becomes
         * 1284 when the connect event reports another state. Several steps share a code, so the
         * step index in the result is what tells them apart.
         */
        private int resultCode;

        private SesameDevice2 sesame;

        public String currentStep;

        private List<String> steps;

        private Handler handler;

        /**
         * Holds the value given to startFromStep for the length of a run. onConnectSuccess reads
         * it, where 0 and 1 choose a follow-up command, and both endings reset it to -1.
         */
        public int failIndex;

        private int lastStatus;

        /**
         * Steps through the seven names. Index 6 is the last, so advancing from it gives 7, equal
         * to the size, and the run ends with onConnectSuccess. A null or unknown currentStep does
         * nothing.
         */
        private void advanceStep() {
            int stepIndex;
            String nextStep;

            if (currentStep == null) {
                return;
            }
            stepIndex = steps.indexOf(currentStep);
            if(stepIndex<0) {
                return;
            }

            stepIndex += 1;
            if(stepIndex>=steps.size()) {
                onConnectSuccess();
                return;
            }
            nextStep = steps.get(stepIndex);
            executeStep(nextStep);
        }

        public ConnectSesameIlockHandler() {

        }

        public ConnectSesameIlockHandler(SesameDevice2 connection) {

            String[] stepNames;

            // Step order. Positions 0 to 6 are the step numbers reported on failure. The trailing
            // comma after the last name adds no element.
            stepNames = new String[]{
                            "STEP_GATT_CONNECT",
                            "STEP_GATT_DISCOVER_SERVICES",
                            "STEP_GATT_READ_CHARACTERISTIC_ILOCK_STATUS",
                            "STEP_GATT_ENABLE_NOTIFICATION_ILOCK_STATUS",
                            "STEP_GATT_SEND_CMD_RESET_TIMEOUT",
                            "STEP_GATT_READ_CHARACTERISTIC_ILOCK_VALUE",
                            "STEP_GATT_ENABLE_NOTIFICATION_ILOCK_VALUE",
            };
            steps = Arrays.asList(stepNames);


            this.handler = new Handler(Looper.getMainLooper());
            this.failIndex = -1;
            this.sesame = connection;
        }

        /**
         * Starts one step. Steps that queue a CmdEngine task finish on a code 271 or 270 event,
         * and the notification steps finish on a code 265 descriptor-write event. A step may also
         * call advanceStep or onConnectFail directly.
         */
        private void executeStep(String step) {

            // stop if the connection was aborted
            synchronized (this.sesame) {
                // An aborted device stops the run without a result event. The value-read retries
                // in handleGattResult come back through here, so this check stops them too.
                if (!this.sesame.reconnectable ) {
                    return;
                }
            }

            switch (step) {
                case "STEP_GATT_CONNECT": {

                    Logger.trace();

                    this.resultCode = 1285;
                    this.currentStep = step;

                    synchronized (this.sesame) {
                        // Connect is skipped without failing in three cases: there is no
                        // btContext, the BT state equals STATE_DISCONNECTED (0), or an existing
                        // handle is already connecting or connected. In those cases nothing is
                        // posted.
                        if (this.sesame.btContext == null || this.sesame.getBtState() == BluetoothProfile.STATE_DISCONNECTED) {
                            break;
                        }

                        try {
                            if (this.sesame.btContext.gatt != null) {
                                if (BleManager.instance == null) {
                                    BleManager.instance = new BleManager();
                                }
                                int state = BleManager.instance.bluetoothManager.getConnectionState(this.sesame.btContext.device, BluetoothProfile.GATT);
                                if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
                                    break;
                                }
                            }
                            // run() opens the link later on the main looper, and the result comes
                            // back as a code 260 event.
                            handler.post(this);

                        } catch (Exception e) {
                            // command sent failed, terminate process.
                            onConnectFail();
                        }
                    }
                }
                break;

                case "STEP_GATT_DISCOVER_SERVICES": {

                    Logger.trace();

                    this.resultCode = 1287;
                    this.currentStep = step;

                    synchronized (this.sesame) {
                        boolean result = false;
                        try {
                            // A false return or an exception fails the run. A discovery that
                            // starts answers with a code 261 event.
                            result = this.sesame.btContext.gatt.discoverServices();
                        } catch (Exception e) {
                        }

                        if (!result) {
                            // command sent failed, terminate process.
                            onConnectFail();
                        }
                    }
                }
                break;

                case "STEP_GATT_READ_CHARACTERISTIC_ILOCK_STATUS": {

                    Logger.trace();

                    // This read finishes on a code 271 event with commandCode 512.
                    this.resultCode = 1297;
                    this.currentStep = step;

                    synchronized (this.sesame) {

                        // The status read is queued on the shared CmdEngine, which is created on
                        // first use.
                        SesameGattReadCommand task =  new SesameGattReadCommand(SesameCommand.CMD_READ_ILOCK_STATUS, this.sesame);

                        if (CmdEngine.instance == null) {
                            CmdEngine.instance = new CmdEngine();
                        }
                        CmdEngine.instance.submitCommand(task);

                    }
                }
                break;

                case "STEP_GATT_ENABLE_NOTIFICATION_ILOCK_STATUS": {

                    Logger.trace();

                    this.resultCode = 1295;
                    this.currentStep = step;

                    synchronized (this.sesame) {

                        BluetoothGattDescriptor descriptor = null;

                        // Notifications for this step are enabled on txCharacteristic, which was
                        // stored during discovery. Without it the run fails.
                        if (this.sesame.btContext != null && this.sesame.btContext.txCharacteristic != null) {

                            descriptor = this.sesame.btContext.txCharacteristic.getDescriptor(GattUuids.clientConfigUuid);

                        } else {
                            // terminate process.
                            onConnectFail();
                        }

                        if (descriptor != null) {
                            byte[] values = descriptor.getValue();
                            if (!Arrays.equals(values, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {

                                boolean result1 = false;
                                boolean result2 = false;
                                try {
                                    // Local enable first, then the descriptor write to the device.
                                    // Only when both start does the step wait for the 265 event,
                                    // which handleGattResult matches against txCharacteristic's
                                    // descriptor.
                                    result1 = this.sesame.btContext.gatt.setCharacteristicNotification(this.sesame.btContext.txCharacteristic, true);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    result2 = this.sesame.btContext.gatt.writeDescriptor(descriptor);


                                } catch (Exception e) {
                                    // command sent failed, terminate process.
                                }

                                boolean result = (result1 & result2);
                                if (!result) {
                                    // terminate process.
                                    onConnectFail();
                                }
                            } else {
                                // already enabled notification, terminate process.
                                onConnectFail();
                            }
                        } else {
                            // terminate process.
                            onConnectFail();
                        }
                    }
                }
                break;

                case "STEP_GATT_SEND_CMD_RESET_TIMEOUT": {

                    Logger.trace();

                    this.resultCode = 1297;
                    this.currentStep = step;

                    synchronized (this.sesame) {

                        // Unowned devices skip the reset-timeout command and move on to the value
                        // read.
                        if (this.sesame.isOwned()) {
                            // Write task with a null payload. Its result is a code 270 event whose
                            // commandCode equals CMD_RESET_TIMEOUT.code.
                            GattWriteCommandTask task = new GattWriteCommandTask(SesameCommand2.CMD_RESET_TIMEOUT, null, this.sesame);

                            if (CmdEngine.instance == null) {
                                CmdEngine.instance = new CmdEngine();
                            }
                            CmdEngine.instance.submitCommand(task);
                        } else {
                            // next step.
                            advanceStep();
                        }

                    }
                }
                break;

                case "STEP_GATT_READ_CHARACTERISTIC_ILOCK_VALUE": {

                    Logger.trace();

                    this.resultCode = 1297;
                    this.currentStep = step;

                    synchronized (this.sesame) {
                        // Finishes on a code 271 event with commandCode 513, and handleGattResult
                        // may run this step again.
                        SesameGattReadCommand task = new SesameGattReadCommand(SesameCommand.CMD_READ_ILOCK_VALUE, this.sesame);
                        if (CmdEngine.instance == null) {
                            CmdEngine.instance = new CmdEngine();
                        }
                        CmdEngine.instance.submitCommand(task);
                    }
                }
                break;

                case "STEP_GATT_ENABLE_NOTIFICATION_ILOCK_VALUE": {

                    Logger.trace();

                    this.resultCode = 1295;
                    this.currentStep = step;

                    synchronized (this.sesame) {

                        BluetoothGattDescriptor descriptor = null;

                        { descriptor = this.sesame.btContext.readCharacteristic.getDescriptor(GattUuids.clientConfigUuid); }

                        // A success on this descriptor's write is the last step and ends the run.
                        if (descriptor != null) {
                            byte[] values = descriptor.getValue();
                            if (!Arrays.equals(values, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {

                                boolean result1 = false;
                                boolean result2 = false;
                                try {
                                    result1 = this.sesame.btContext.gatt.setCharacteristicNotification(this.sesame.btContext.readCharacteristic, true);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    result2 = this.sesame.btContext.gatt.writeDescriptor(descriptor);


                                } catch (Exception e) {
                                    // command sent failed, terminate process.
                                }

                                boolean result = (result1 & result2);
                                if (!result) {
                                    // terminate process.
                                    onConnectFail();
                                }
                            } else {
                                // already enabled notification, terminate process.
                                onConnectFail();
                            }
                        } else {
                            // terminate process.
                            onConnectFail();
                        }
                    }
                }
                break;


            }
        }

        /**
         * Main-thread EventBus subscriber. It forwards six event codes to handleGattResult while a
         * step is current, and logs and then drops any exception.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(GattEvent event) {

            String step;

            switch (event.code) {
                case 260:
                case 261:
                case 264:
                case 265:
                case 270:
                case 271: {
                    try {
                        step = this.currentStep;
                        if (step != null) {
                            this.handleGattResult(step, event);
                        }
                    } catch (Exception e) {
                        // Logged under the ConnectSesameHandler tag, like every message of this
                        // class.
                        Logger.debug("ConnectSesameHandler", "[" + this.sesame.deviceId + "], exception: " + e.toString());
                    }
                }
            }
        }

        /**
         * Matches an event to the current step after dropping events from other addresses. Each
         * step reacts only to its own code and, for command steps, its own commandCode. Unrelated
         * events leave the step waiting.
         */
        private void handleGattResult(String step, GattEvent event) {

            String logDetail = "";

            switch (event.code) {
                case 260:
                case 261:
                case 264:
                case 265:
                case 270:
                case 271: {
                    // filter gatt result of current device.

                    if (!event.address.contentEquals(this.sesame.deviceId)) {
                        return;
                    }

                    switch (step) {

                        case "STEP_GATT_CONNECT": {
                            if (event.code == 260) {
                                logDetail = "handleGattConnectResult[+], mNewState:" + StateLabels.connectionStateName(event.newState);
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.sesame) {

                                    if (event.newState == BluetoothProfile.STATE_CONNECTED) {

                                        try {
                                            // Pauses up to 800 ms on the device's monitor before
                                            // moving on. The monitor is released during the wait,
                                            // and an interrupt is ignored.
                                            this.sesame.wait(800);
                                        } catch (InterruptedException e) {
                                        }
                                        // BT state 5 holds from here until onConnectSuccess sets 6
                                        // or onConnectFail sets 2.
                                        this.sesame.setBtState(5);

                                        this.advanceStep();

                                    } else {
                                        // A connect event with any state but STATE_CONNECTED fails
                                        // the run with errorCode 1284 and keeps its status in
                                        // lastStatus.
                                        this.lastStatus = event.status;
                                        this.resultCode = 1284;
                                        this.onConnectFail();
                                        break;
                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_DISCOVER_SERVICES": {
                            if (event.code == 261) {

                                logDetail = "handleGattServicesDiscoveryResult[+], status:" + StateLabels.gattStatusName(event.status);
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.sesame) {
                                    if (event.status == BluetoothGatt.GATT_SUCCESS) {

                                        // The ilock service is looked up by UUID. Only when it
                                        // exists are its characteristics stored and the run
                                        // advanced.
                                        BluetoothGattService service = event.gatt.getService(GattUuids.ilockServiceUuid);

                                        if (service != null) {

                                            // Later steps read txCharacteristic and
                                            // readCharacteristic from these btContext fields for
                                            // the two notification steps. getCharacteristic gives
                                            // null for any characteristic that is absent.
                                            this.sesame.btContext.keyService = service;
                                            this.sesame.btContext.statusCharacteristic = service.getCharacteristic(GattUuids.ilockStatusUuid);
                                            this.sesame.btContext.readCharacteristic = service.getCharacteristic(GattUuids.ilockReadUuid);

                                            this.sesame.btContext.txCharacteristic = service.getCharacteristic(GattUuids.ilockTxUuid);
                                            this.sesame.btContext.notifyCharacteristic = service.getCharacteristic(GattUuids.ilockNotifyUuid);
                                            this.sesame.btContext.rxCharacteristic = service.getCharacteristic(GattUuids.ilockRxUuid);
                                            advanceStep();

                                        }
                                    } else {
                                        // terminate process
                                        onConnectFail();
                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_READ_CHARACTERISTIC_ILOCK_STATUS": {
                            // The status read result needs code 271 and commandCode 512. Success
                            // advances and failure ends the run.
                            if (event.code == 271 ) {

                                if (event.commandCode == 512) {

                                    synchronized (this.sesame) {

                                        // payload.value is logged as hex before the outcome is
                                        // checked.
                                        logDetail = "handleGattSendCmdReadIlockStatusResult[+], status: " + StateLabels.gattStatusName(event.status) + ", value: " + HexUtils.toHex(event.payload.value);
                                        Logger.info("ConnectSesameHandler", logDetail);

                                        if (event.success) { this.advanceStep(); } else { onConnectFail(); }

                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_ENABLE_NOTIFICATION_ILOCK_STATUS": {

                            if (event.code == 265) {
                                BluetoothGattDescriptor descriptor =
                                        this.sesame.btContext.txCharacteristic.getDescriptor(GattUuids.clientConfigUuid);
                                // Reference check against txCharacteristic's descriptor, so only
                                // the write started by this step ends it.
                                if (event.descriptor != descriptor) {
                                    return;
                                }

                                logDetail = "handleGattEnableNotificationIlockStatusResult[+], status: " + StateLabels.gattStatusName(event.status) + "";
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.sesame) {
                                    if (event.status == BluetoothGatt.GATT_SUCCESS) {
                                        advanceStep();
                                    } else {
                                        // terminate
                                        onConnectFail();
                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_SEND_CMD_RESET_TIMEOUT": {

                            // The command result is matched against the command's own code.
                            if (event.code == 270
                                    && event.commandCode == SesameCommand2.CMD_RESET_TIMEOUT.code) {

                                logDetail = "handleGattSendCmdResetTimeoutResult[+], commandSuccess: " + event.success + ", result: " + event.result;
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.sesame) {
                                    if (event.success) {
                                        // next step.
                                        advanceStep();
                                    } else {
                                        // terminate process.
                                        onConnectFail();
                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_READ_CHARACTERISTIC_ILOCK_VALUE": {
                            if (event.code == 271) {

                                // Value read results carry commandCode 513.
                                if (event.commandCode == 513) {

                                    synchronized (this.sesame) {
                                        if (event.success) {
                                            logDetail = "handleGattSendCmdReadIlockValueResult[+], status: " + StateLabels.gattStatusName(event.status) ;
                                            Logger.info("ConnectSesameHandler", logDetail);

                                            // A successful read that still leaves ilockInfo null
                                            // on an owned device runs the same step again. An
                                            // unowned device advances even without ilockInfo.
                                            if (this.sesame.ilockInfo == null && this.sesame.isOwned()) {
                                                Logger.info("ConnectSesameHandler","handleGattSendCmdReadIlockValueResult[+], get IlockValue failed, read again..." );
                                                this.executeStep(this.currentStep);
                                            } else
                                            { this.advanceStep(); }
                                        } else {
                                            Logger.debug("ConnectSesameHandler", "handleGattSendCmdReadIlockValueResult[+], command failed, read again..." );
                                            // A failed read is retried the same way instead of
                                            // failing the run. Each retry passes back through
                                            // executeStep, so retries stop once the device is no
                                            // longer reconnectable.
                                            this.executeStep(this.currentStep);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                        case "STEP_GATT_ENABLE_NOTIFICATION_ILOCK_VALUE": {

                            if (event.code == 265) {
                                BluetoothGattDescriptor descriptor =
                                        this.sesame.btContext.readCharacteristic.getDescriptor(GattUuids.clientConfigUuid);
                                // Only the write to readCharacteristic's descriptor counts for
                                // this step.
                                if (event.descriptor != descriptor) {
                                    return;
                                }

                                logDetail = "handleGattEnableNotificationIlockValueResult[+], status:" + StateLabels.gattStatusName(event.status);
                                Logger.info("ConnectSesameHandler", logDetail);

                                synchronized (this.sesame) {
                                    if (event.status == BluetoothGatt.GATT_SUCCESS) {
                                        // This is the last step, so success ends the run directly
                                        // instead of through advanceStep.
                                        onConnectSuccess();
                                    } else {
                                        // failed
                                        onConnectFail();
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
                default: {
                    break;
                }
            }

        }

        /**
         * Ends a successful run. Under the device's monitor it clears the run state, unregisters
         * and sets BT state 6. For owned devices it updates the auto-unlock settings. It then
         * calls syncLockState and, depending on the value startFromStep stored, may send a lock or
         * unlock command. The 1281 success result is posted after the monitor is released.
         */
        private void onConnectSuccess() {
            ConnectResultEvent result;
            String logDetail;

            synchronized (this.sesame) {
                // failIndex is copied before it is reset, because the follow-up below depends on
                // the value startFromStep stored.
                int step = this.failIndex;

                this.currentStep = null;
                this.failIndex = -1;

                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }

                {
                    // historyCount is logged as 0 when no ilockStatus is present.
                    logDetail = "onSuccess[+], EVT_ASYNC_ACTION_CONNECT_SESAME_DONE" + ", sesame: " + this.sesame.deviceId + " " + this.sesame.getSesameData().getDeviceName() + ", HistoryCount: " + (this.sesame.ilockStatus != null ? (int) this.sesame.ilockStatus.historyCount : 0);
                    Logger.info("ConnectSesameHandler", logDetail);

                    this.sesame.setBtState(6);

                    if (this.sesame.isOwned()) {

                        // Tests bit 1 of ilockInfo.flags. Flags 3 gives 3 & 2 = 2 > 0, so true;
                        // flags 1 gives 0, so false. A missing ilockInfo counts as false.
                        boolean isAutoUnlock = (this.sesame.ilockInfo != null && (this.sesame.ilockInfo.flags & 2)>0);
                        if (isAutoUnlock) {
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.clearSesamePowerReload(this.sesame.deviceId);
                        }
                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }
                        // Called for every owned device, whether or not the flag bit is set.
                        SesameManager.instance.setSesameAutoUnlockEnabled(this.sesame.deviceId);

                    }

                    // syncLockState is called before the follow-up below reads isLocked.
                    this.sesame.syncLockState();

                    int code;
                    // With 0, a lock command is sent when the device is not locked. With 1, an
                    // unlock is sent after a notification when the device is locked; otherwise
                    // notifyAutoUnlock is called. Any other value, including -1, sends nothing.
                    switch (step) {
                        case 0: {
                            if(!this.sesame.isLocked()) {
                                code = SesameCommand2.CMD_LOCK.code;
                                // only commands with high byte 1 are sent
                                if (code >> 8 == 1) {
                                    this.sesame.sendGattWriteCommand(SesameCommand2.fromCode(code), null, 2, 1, true);
                                }
                            }
                            break;
                        }
                        case 1: {
                            if(this.sesame.isLocked()) {
                                if (SesameManager.instance == null) {
                                    SesameManager.instance = new SesameManager();
                                }
                                SesameManager.instance.showOpenSesameNotification(this.sesame.getSesameData());
                                code = SesameCommand2.CMD_UNLOCK.code;
                                // High byte check: a code of 258 gives 258 >> 8 = 1 and is sent,
                                // while 513 gives 2 and is skipped.
                                if (code >> 8 == 1) {
                                    this.sesame.sendGattWriteCommand(SesameCommand2.fromCode(code), null, 4, 2, true);
                                }
                                break;
                            }
                            if (SesameManager.instance == null) {
                                 SesameManager.instance = new SesameManager();
                            }
                            // Reached with selector 1 when isLocked returned false.
                            SesameManager.instance.notifyAutoUnlock(this.sesame.getSesameData());
                            break;
                        }
                    }

                }
            }

            result = new ConnectResultEvent(1281);
            result.deviceId = this.sesame.deviceId;
            result.deviceName = this.sesame.getSesameData().getDeviceName();
            result.success = true;
            EventBus.getDefault().post(result);

        }

        /**
         * Public failure ending. It clears the run state, including failIndex, so no follow-up
         * action survives. It then unregisters and asks CmdEngine to pause by the SESAME_CMD_TASK
         * tag through pauseFirstMatching. It drops the link if it is connecting or connected,
         * refreshes the GATT handle, sets BT state 2 and posts a 1281 failure result with the step
         * index and resultCode.
         */
        public void onConnectFail() {

            ConnectResultEvent result;
            String logDetail;
            BluetoothGatt gatt;
            BluetoothDevice device;

            // Index taken before clearing. It is -1 when no step is current, for example on a call
            // after the run has already ended.
            int step = this.steps.indexOf(this.currentStep);

            this.currentStep = null;
            this.failIndex = -1;

            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.pauseFirstMatching("SESAME_CMD_TASK");

            synchronized(this.sesame) {
                if (this.sesame.btContext != null && this.sesame.btContext.gatt != null) {

                    if (BleManager.instance == null) {
                        BleManager.instance = new BleManager();
                    }

                    gatt = this.sesame.btContext.gatt;
                    device = this.sesame.btContext.device;

                    try {
                        if (gatt != null && (BleManager.getInstance().bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)== BluetoothProfile.STATE_CONNECTING ||BleManager.getInstance().bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)==BluetoothProfile.STATE_CONNECTED)) {
                           gatt.disconnect();
                        }

                    } catch (Exception e) {}

                    if (this.sesame.btContext.gatt != null) {

                        if (BleManager.instance == null) {
                            BleManager.instance = new BleManager();
                        }
                        BleManager.refreshGatt(this.sesame.btContext.gatt);
                    }
                }
            }

            // notification.
            logDetail = "onFail[+], EVT_ASYNC_ACTION_CONNECT_SESAME_DONE, step: " + step;
            Logger.debug("ConnectSesameHandler", logDetail);

            synchronized(this.sesame) {
                this.sesame.setBtState(2);

                result = new ConnectResultEvent(1281);
                result.deviceId = this.sesame.deviceId;
                result.success = false;
                result.step = step;
                result.errorCode = this.resultCode;
                EventBus.getDefault().post(result);
            }

        }

        /**
         * Begins a run: clears currentStep, stores the follow-up selector in failIndex, registers
         * for GattEvents and runs the first step. Every step runs from the start whatever the
         * argument; the value only matters in onConnectSuccess. Registration comes before the
         * first step, so the connect result is received.
         */
        public void startFromStep(int step) {
            this.currentStep = null;
            this.failIndex = step;

            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            String nextStep = this.steps.get(0);
            executeStep(nextStep);
        }

        /**
         * Posted by the connect step. It opens the GATT link on the main looper and stores the
         * handle in btContext.
         */
        @Override
        public void run() {

            GattHandles handles = this.sesame.btContext;

            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }

            BluetoothGatt g = BleManager.instance.connectGatt(this.sesame.btContext.device);

            handles.gatt = g;
        }
    }

    /**
     * Builds the gateway run: five steps whose list positions 0 to 4 are the step numbers in a
     * failure result, and a Handler on the main looper used by the connect step.
     */
    public BtConnector( GatewayDevice gateway) {
        // Names must match the case labels in executeStep and handleGattResult exactly. The
        // discover step here is STEP_GATT_DISCOVER_SERVICE, singular, unlike in the sesame
        // runners.
        this.steps = Arrays.asList(
                        "STEP_GATT_CONNECT",
                        "STEP_GATT_DISCOVER_SERVICE",
                        "STEP_GATT_ENABLE_NOTIFICATION_GW_STATUS",
                        "STEP_GATT_REQUEST_MTU",
                        "STEP_GATT_SEND_READ_CMD_READ_GW_STATUS"
        );
        this.handler = new Handler(Looper.getMainLooper());
        this.gateway = gateway;
    }

    public BtConnector() {

    }

    /**
     * Error code of the step in progress, reported in a failure result: 1286 connect, 1287
     * discover, 1295 notification, 1289 MTU, 1297 status read.
     */
    private int resultCode;

    private List<String> steps;

    private Handler handler;

    /**
     * Step awaiting its result, or null outside a run. Both endings clear it.
     */
    public String currentStep;

    /**
     * Device whose btContext holds the GATT handle and characteristics. Every step holds its
     * monitor.
     */
    private GatewayDevice gateway;

    /**
     * Runs one named step of the gateway connection sequence. Steps either finish at once and call
     * advanceStep, or wait for a GattEvent that handleGattResult matches against currentStep. An
     * aborted gateway is reported through onConnectFail.
     */
    private void executeStep(final String action) {
        BluetoothGattDescriptor descriptor;
        boolean success;
        synchronized (gateway) {
            if(!gateway.reconnectable) {
                // An abort is reported as failure: this clears currentStep, unregisters from the
                // bus and posts a 1291 result with success = false.
                onConnectFail();
                return;
            }
        }

        switch (action) {
            case "STEP_GATT_CONNECT": {
                Logger.debug("ConnectGatewayHandler", "onExecute[+], STEP_GATT_CONNECT.");
                // Connect uses 1286 here, where the sesame runners use 1285.
                resultCode = 1286;
                this.currentStep = action;
                synchronized (this.gateway) {
                    // Returning here leaves currentStep on the connect step with nothing posted.
                    // The same happens below when an existing handle is already connecting or
                    // connected.
                    if (gateway.btContext == null || ((gateway.getBtState() == BluetoothProfile.STATE_DISCONNECTED))) {
                        return;
                    }
                    try {
                        {
                            if (gateway.btContext.gatt != null) {
                                // A missing BleManager is created before its BluetoothManager is
                                // queried.
                                BleManager localBleManager = BleManager.instance;
                                if (localBleManager == null) {
                                    BleManager.instance = new BleManager();
                                }
                                int result = BleManager.instance.bluetoothManager.getConnectionState(gateway.btContext.device, BluetoothProfile.GATT);
                                if (result == BluetoothProfile.STATE_CONNECTED || result == BluetoothProfile.STATE_CONNECTING)
                                    return;
                            }
                        }
                        // run() opens the link on the main looper, and handleGattResult finishes
                        // the step on a code 260 event.
                        this.handler.post(this);
                    } catch (Exception e) {

                        // Any exception while checking the state or posting fails the run.
                        onConnectFail();
                    }
                }

                break;
            }
            case "STEP_GATT_DISCOVER_SERVICE": {
                Logger.debug("ConnectGatewayHandler", "onExecute[+], STEP_GATT_DISCOVER_SERVICE.");
                // Discovery answers with a code 261 event, and handleGattResult then stores the
                // gateway service's characteristics.
                resultCode = 1287;
                this.currentStep = action;
                synchronized (gateway) {
                    try {
                        // A false return or a thrown exception fails the step.
                        if (!gateway.btContext.gatt.discoverServices()) {
                            onConnectFail();
                        }
                    } catch (Exception e) {
                        onConnectFail();
                    }
                }
                break;
            }
            case "STEP_GATT_ENABLE_NOTIFICATION_GW_STATUS": {
                Logger.debug("ConnectGatewayHandler", "onExecute[+], STEP_GATT_ENABLE_NOTIFICATION_GW_STATUS.");
                resultCode = 1295;
                currentStep = action;
                synchronized (gateway) {
                    descriptor = null;
                    // Without btContext or a statusCharacteristic the descriptor stays null, and
                    // the run fails below.
                    if (gateway.btContext != null && gateway.btContext.statusCharacteristic != null) {
                        // Logs each descriptor of the status characteristic before the lookup.
                        for (BluetoothGattDescriptor descriptor1 : gateway.btContext.statusCharacteristic.getDescriptors()) {
                            Logger.debug("ConnectGatewayHandler", "descriptor: " + descriptor1.getValue());
                        }
                        descriptor = this.gateway.btContext.statusCharacteristic.getDescriptor(GattUuids.clientConfigUuid);
                    }
                    if (descriptor != null) {
                        // A descriptor already holding the enable value needs no write.
                        if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            success = false;
                            try {
                                // Local enable first, then the descriptor write to the gateway. A
                                // write that starts finishes on a code 265 event matched in
                                // handleGattResult.
                                boolean success2 = this.gateway.btContext.gatt.setCharacteristicNotification(this.gateway.btContext.statusCharacteristic, true);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                boolean success1 = this.gateway.btContext.gatt.writeDescriptor(descriptor);
                                success = (success2 & success1);
                            } catch (Exception e) {
                            }
                            if (!success) {
                                Logger.debug("ConnectGatewayHandler", "fail, enable notification");
                                advanceStep();
                            }
                        } else {
                            // Already enabled: no write is made, so no 265 event is awaited and
                            // the run moves straight on to the MTU request.
                            advanceStep();
                        }
                    } else {
                        onConnectFail();
                    }
                }
                break;
            }
            case "STEP_GATT_REQUEST_MTU": {
                Logger.debug("ConnectGatewayHandler", "onExecute[+], SUB_ACTION_BIND_NEW_GATEWAY_REQUEST_MTU.");
                // BleManager.requestMtu returns whether the request started, and false fails the
                // run. The granted size comes back on a code 269 event.
                resultCode = 1289;
                this.currentStep = action;
                synchronized (this.gateway) {
                    if (BleManager.instance == null) {
                        BleManager.instance = new BleManager();
                    }
                    success = BleManager.requestMtu(this.gateway.btContext.gatt);
                    if (!success) {
                        onConnectFail();
                    }
                }
                break;
            }
            case "STEP_GATT_SEND_READ_CMD_READ_GW_STATUS": {
                Logger.debug("ConnectGatewayHandler", "onExecute[+], STEP_GATT_SEND_READ_CMD_READ_GW_STATUS.");
                resultCode = 1297;
                currentStep = action;
                synchronized (gateway) {

                    // Queued on the shared CmdEngine. It finishes on a code 271 event with
                    // commandCode 1024.
                    GattReadTask readTask = new GattReadTask(GattReadRequest.CMD_READ_GATEWAY_STATUS, this.gateway);

                    if (CmdEngine.instance == null) {
                        CmdEngine.instance = new CmdEngine();
                    }
                    CmdEngine.instance.submitCommand(readTask);

                }
                break;
            }
        }
    }

    /**
     * Main-thread subscriber. While a step is current, events with these codes go to
     * handleGattResult. Exceptions are logged with the gateway id and dropped.
     */
    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onMessageEvent(GattEvent event) {
        switch (event.code) {
            case 256:
            case 260:
            case 261:
            case 264:
            case 265:
            case 269:
            case 270:
            case 271: {
                try {
                    String action = this.currentStep;
                    if (action != null) {
                        handleGattResult(action, event);
                    }
                } catch (Exception e) {
                    Logger.debug("ConnectGatewayHandler", "[" + this.gateway.deviceId + "], exception: " + e.toString());
                }
            }
        }
    }

    /**
     * Routes an event for this gateway to the current step: connect on 260, discovery on 261,
     * descriptor write on 265, MTU on 269, status read on 271. Events from other addresses are
     * ignored, as are codes a step does not expect, and the step keeps waiting.
     */
    private void handleGattResult(String action, GattEvent event) {
        BluetoothGattDescriptor descriptor;
        switch (event.code) {
            case 260:
            case 261:
            case 264:
            case 265:
            case 269:
            case 271: {
                // Only events whose address text equals the gateway's deviceId go on.
                if (!event.address.contentEquals(gateway.deviceId)) {
                    return;
                }
                BluetoothGattService service = null;
                switch (action) {
                    case "STEP_GATT_CONNECT": {
                        if (event.code == 260) {

                            Logger.info("ConnectGatewayHandler", "handleGattConnectResult[+], mNewState:" + StateLabels.connectionStateName(event.newState));
                            synchronized (this.gateway) {
                                if (event.newState == BluetoothProfile.STATE_CONNECTED) {
                                    try {
                                        // Waits up to 800 ms on the gateway's monitor, which wait
                                        // releases. The interrupt exception is ignored.
                                        this.gateway.wait(800);
                                    } catch (InterruptedException e) {
                                    }
                                    // State 5 lasts until onConnectSuccess sets 6 or onConnectFail
                                    // sets 2.
                                    this.gateway.setBtState(5);
                                    this.advanceStep();
                                } else {
                                    // Any other state fails the run with the connect step's 1286.
                                    this.onConnectFail();
                                }
                            }
                        }
                        break;
                    }
                    case "STEP_GATT_DISCOVER_SERVICE": {
                        if (event.code == 261) {
                            Logger.info("ConnectGatewayHandler", "handleGattServicesDiscoveryResult[+], status:" + StateLabels.gattStatusName(event.status));
                            synchronized (this.gateway) {
                                if (event.status == BluetoothGatt.GATT_SUCCESS) {
                                    // Stores the gateway service and its status, indicate and ack
                                    // characteristics for later steps and commands. A missing
                                    // service or a non-success status fails the run.
                                    service = event.gatt.getService(GattUuids.gatewayServiceUuid);
                                    if(service != null) {
                                        gateway.btContext.deviceInfoService = service;
                                        this.gateway.btContext.statusCharacteristic = service.getCharacteristic(GattUuids.gatewayStatusUuid);
                                        this.gateway.btContext.indicateCharacteristic = service.getCharacteristic(GattUuids.gatewayIndicateUuid);
                                        this.gateway.btContext.ackCharacteristic = service.getCharacteristic(GattUuids.gatewayAckUuid);

                                        advanceStep();
                                    } else {
                                        onConnectFail();
                                    }
                                } else {
                                    onConnectFail();
                                }
                            }
                        }
                        break;
                    }
                    case "STEP_GATT_ENABLE_NOTIFICATION_GW_STATUS": {
                        if (event.code == 265) {
                            descriptor = this.gateway.btContext.statusCharacteristic.getDescriptor(GattUuids.clientConfigUuid);
                            // Reference comparison with the status characteristic's descriptor, so
                            // writes to other descriptors leave the step waiting.
                            if (event.descriptor == descriptor) {
                                Logger.info("ConnectGatewayHandler", "handleGattEnableNotificationGatewayStatusResult[+], status: " + StateLabels.gattStatusName(event.status));
                                synchronized (this.gateway) {
                                    if (event.status == BluetoothGatt.GATT_SUCCESS) {
                                        this.advanceStep();
                                        // A break inside the synchronized block leaves the inner
                                        // switch and releases the monitor.
                                        break;
                                    }
                                    this.onConnectFail();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case "STEP_GATT_REQUEST_MTU": {
                        if (event.code == 269) {
                            Logger.info("ConnectGatewayHandler", "handleGattRequestMtuResult[+], status: " + StateLabels.gattStatusName(event.status));
                            synchronized (this.gateway) {
                                // Both the status and the size must match. GATT_SUCCESS with mtu
                                // 128 advances. GATT_SUCCESS with mtu 247, or any failed status,
                                // ends the run with errorCode 1289.
                                boolean success1 = (event.status == BluetoothGatt.GATT_SUCCESS);
                                boolean success2 = (event.mtu == 128);
                                if (success1 & success2) {
                                    this.advanceStep();
                                } else {
                                    this.onConnectFail();
                                }
                            }
                        }
                        break;
                    }
                    case "STEP_GATT_SEND_READ_CMD_READ_GW_STATUS": {
                        if (event.code == 271) {
                            // Only the gateway-status read result, commandCode 1024, decides this
                            // step.
                            if (event.commandCode == 1024) {
                                synchronized (this.gateway) {
                                    if (event.success) {
                                        Logger.info("ConnectGatewayHandler", "handleGattSendCmdReadGatewayStatusResult[+], status: " + StateLabels.gattStatusName(event.status));
                                        this.onConnectSuccess();
                                    } else {
                                        Logger.debug("ConnectGatewayHandler", "handleGattSendCmdReadGatewayStatusResult[+], fail, read again...");
                                        // A failed read queues a fresh GattReadTask and keeps this
                                        // step current, so the next 271/1024 event decides again.
                                        GattReadTask readTask = new GattReadTask(GattReadRequest.CMD_READ_GATEWAY_STATUS, this.gateway);

                                        if (CmdEngine.instance == null) {
                                            CmdEngine.instance = new CmdEngine();
                                        }
                                        CmdEngine.instance.submitCommand(readTask);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Ends the run: clears currentStep, unregisters from the bus, sets status 6 and posts a 1291
     * result.
     */
    private void onConnectSuccess() {

        ConnectResultEvent resultEvent;
        Logger.info("ConnectGatewayHandler", "onSuccess[+], EVT_ASYNC_ACTION_CONNECT_GATEWAY_DONE.");

        currentStep = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        // CmdEngine is asked to pause by the SESAME_CMD_TASK tag on success as well.
        CmdEngine.instance.pauseFirstMatching("SESAME_CMD_TASK");

        this.gateway.setBtState(6);

        // Only an owned gateway with permission 0 gets the two follow-up commands, each with a
        // one-byte payload of 0. For a single byte the little-endian order changes nothing.
        if (this.gateway.gatewayData.getPermission() == 0 && this.gateway.isOwned()) {
            byte[] command = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
            this.gateway.sendGattWriteCommand(GatewayCommand.CMD_GET_SESAME_LIST, command);

            command = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).array();
            this.gateway.sendGattWriteCommand(GatewayCommand.CMD_GET_SSID, command);

        }

        resultEvent = new ConnectResultEvent(1291);
        resultEvent.deviceId = this.gateway.deviceId;
        resultEvent.success = true;
        EventBus.getDefault().post(resultEvent);
    }

    /**
     * Public failure ending, also reached when executeStep finds the gateway aborted. It logs the
     * step name, clears currentStep, unregisters, and drops and refreshes the GATT link if one
     * exists. It then sets BT state 2 and posts a 1291 result with success = false, the step index
     * and resultCode.
     */
    public void onConnectFail() {

        ConnectResultEvent resultEvent;
        String logDetail;

        logDetail = "onFail[+], EVT_ASYNC_ACTION_CONNECT_GATEWAY_DONE, step:" + this.currentStep;
        Logger.debug("ConnectGatewayHandler", logDetail);

        // Index of the failing step, or -1 when currentStep is null, as with an abort before any
        // step started. Example: an MTU of 247 reports step 3 with errorCode 1289.
        int index = this.steps.indexOf(this.currentStep);

        this.currentStep = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        synchronized (this.gateway) {
            if (this.gateway.btContext != null && this.gateway.btContext.gatt != null) {
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }
                BluetoothGatt gatt = this.gateway.btContext.gatt;
                BluetoothDevice device = this.gateway.btContext.device;
                try {
                    // Disconnects only when the platform reports the link connecting or connected.
                    // Exceptions here are ignored, so the refresh and the state change still
                    // happen.
                    int state = BleManager.instance.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                    if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED) {
                        gatt.disconnect();
                    }
                } catch (Exception e) {}
                // The refresh runs for any existing handle, whether or not it was disconnected.
                BleManager.refreshGatt(gatt);
            }
            // State 2 is set even when there was no GATT handle.
            this.gateway.setBtState(2);
        }

        resultEvent = new ConnectResultEvent(1291);
        resultEvent.deviceId = this.gateway.deviceId;
        resultEvent.success = false;
        resultEvent.step = index;
        resultEvent.errorCode = this.resultCode;
        EventBus.getDefault().post(resultEvent);
    }

    /**
     * Moves from currentStep's index to the next step, or calls onConnectSuccess past the end.
     * Example: STEP_GATT_REQUEST_MTU is index 3, so index 4 runs the status read. From index 4 the
     * next index, 5, reaches the size of 5 and the run succeeds. A null or unknown currentStep
     * does nothing.
     */
    private void advanceStep() {
        int index;
        if(this.currentStep == null) {
            return;
        }
        if((index = this.steps.indexOf(this.currentStep))<0) {
            return;
        }

        if(++index >= this.steps.size()) {
            this.onConnectSuccess();
        } else {
            String nextStep = this.steps.get(index);
            this.executeStep(nextStep);
        }
    }

    /**
     * Starts a run from the first step, registering for GattEvents first so the connect result is
     * received. A second call while registered skips registration and restarts from
     * STEP_GATT_CONNECT.
     */
    public void start() {
        this.currentStep = null;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        String step = this.steps.get(0);
        executeStep(step);
    }

    /**
     * Posted by the connect step to the main looper. It opens the GATT link through BleManager and
     * stores the handle in the gateway's btContext.
     */
    @Override
    public void run() {

        GattHandles gi = this.gateway.btContext;

        if (BleManager.instance == null) {
            BleManager.instance = new BleManager();
        }

        BluetoothGatt g = BleManager.instance.connectGatt(this.gateway.btContext.device);

        gi.gatt = g;
    }
}
