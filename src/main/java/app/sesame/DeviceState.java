/*
 * Tracks one device's connection over two bearers, a Bluetooth GATT link and an MQTT broker link,
 * each held as a BearerInterface whose integer state field the predicates read. applyScanResult
 * binds the object to a scanned advertisement: it fills name and location, stores the GATT device
 * and sets Bluetooth to state 2. setBtState and setMqttState change state under the object lock,
 * and setBtState also fires the onBtConnecting and onStateChanged hooks. disconnectBt and
 * disconnectMqtt refuse to tear a link down within 60000 ms of lastActionTime or while dfuProgress
 * is positive. Subclasses supply connectBt, connectMqtt, isOwned and isWifiReady and may override
 * the empty hooks.
 */
package app.sesame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.location.Location;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;

import com.google.android.gms.location.LocationServices;

public abstract class DeviceState {
    /**
     * Bluetooth bearer. isAvailable needs the adapter to report STATE_ON and btContext to hold a
     * device, so it stays false until applyScanResult has created btContext.
     */
    protected final BearerInterface btInterface = new BearerInterface("BT", this) {
        @Override
        public final boolean isAvailable() {
            boolean adapterOn;
            // The shared BleManager is created on first use, here and in the other Bluetooth
            // methods, so whichever of them runs first builds it.
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }
            BleManager ble = BleManager.instance;
            // no adapter counts as off
            if ((ble.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : ble.bluetoothAdapter.getState()) == BluetoothAdapter.STATE_ON) {
                adapterOn = true;
            } else {
                adapterOn = false;
            }
            if (!adapterOn || DeviceState.this.btContext == null || DeviceState.this.btContext.device == null) {
                return false;
            }
            return true;
        }
        
        @Override
        public final boolean isConnecting() {
            // Stays -1 when no device is known; otherwise it takes the GATT connection state that
            // the Bluetooth manager reports for that device.
            int state = -1;
            String action = DeviceState.this.disconnectAction;
            int btIfState = DeviceState.this.getBtState();
            
            if (DeviceState.this.btContext != null && DeviceState.this.btContext.device != null) {
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }
                state = BleManager.instance.bluetoothManager.getConnectionState(
                    DeviceState.this.btContext.device, BluetoothProfile.GATT
                );
            }
            
            // Counts as connecting when the last recorded ACL action is ACTION_ACL_CONNECTED, when
            // a connection state was read for a known device, or when the bearer state is 4 or 6.
            return (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) 
                   || state != -1 
                   || (btIfState == 4) 
                   || (btIfState == 6);
        }
        
        // Gives the first failing check in the same order as isAvailable, or an empty string when all
        // pass.
        @Override
        public final String unavailableReason() {
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }
            BleManager ble = BleManager.instance;
            if ((ble.bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : ble.bluetoothAdapter.getState()) != BluetoothAdapter.STATE_ON) {
                return "BT isOff";
            }
            if (DeviceState.this.btContext == null) {
                return "getBtContext: null";
            }
            if (DeviceState.this.btContext.device == null) {
                return "bluetoothDevice: : null";
            }
            return "";
        }
    };
    
    /**
     * MQTT bearer, usable only when the shared MqttManager is in state 4 and the subclass reports
     * Wi-Fi ready.
     */
    public BearerInterface mqttInterface = new BearerInterface("MQTT", DeviceState.this) {
        @Override
        public final boolean isAvailable() {
            return MqttManager.getInstance().state == 4
                    && isWifiReady();
        }

        @Override
        public final boolean isConnecting() {
            return isWifiReady() && isMqttConnecting();
        }

        @Override
        public final String unavailableReason() {
            if (MqttManager.getInstance().state != 4) {
                return ("Mqtt not ready: " + MqttManager.getInstance().state);
            }
            // With the manager in state 4, isWifiReady is the remaining condition of isAvailable,
            // and this text reports it.
            return "device is not support wifi access";
        }
    };
    
    /**
     * Matched against task labels by stopPendingTasks; while this is null, that method does
     * nothing.
     */
    public String deviceId;

    protected int deviceType;
    
    /**
     * longitude and latitude come from HexUtils applied to the last known location in
     * applyScanResult.
     */
    public String deviceName, longitude, latitude;
    /** Where the device was last seen, "latitude,longitude"; recorded with its action logs. */
    public String location;
    /**
     * Raw advertisement bytes; in the same step deviceName is set to their lowercase hex.
     */
    public byte[] scanRecord;
    
    // bt connect
    public GattHandles btContext;
    /**
     * Last recorded ACL broadcast action. It starts as ACTION_ACL_DISCONNECTED and is reset to it,
     * and the Bluetooth bearer's isConnecting treats ACTION_ACL_CONNECTED as connecting.
     */
    String disconnectAction;
    
    // life cycle
    protected int lifecycleState;
    
    public boolean reconnectable;
    
    // OTA status
    public int dfuProgress = 0;
    /**
     * elapsedRealtime of the last DFU request; isWaitingDfu counts the 60000 ms after it as
     * waiting.
     */
    public long dfuRequestTime;
    public int dfuState;
    
    /**
     * elapsedRealtime of the last action, 0 when there was none; both disconnect methods refuse
     * until 60000 ms have passed since it.
     */
    public long lastActionTime;
    
   
    /**
     * Starts with lifecycle state 6 and ACTION_ACL_DISCONNECTED, the same values
     * resetConnectionState restores; reconnectable ends up true.
     */
    public DeviceState() {
        this.disconnectAction = BluetoothDevice.ACTION_ACL_DISCONNECTED;
        this.lifecycleState = 6;
        this.reconnectable = false;
        this.reconnectable = true;
        this.dfuProgress = 0;
        this.lastActionTime = 0;
    }
    
    /** The type byte of the device's last scan record. */
    public final int getDeviceType() {
        return this.deviceType;
    }

    /**
     * A connect is under way on either bearer: Bluetooth between states 3 and 5, or MQTT
     * connecting.
     */
    public final boolean isConnecting() {
        return (this.btInterface.state >= 3 && this.btInterface.state < 6) || isMqttConnecting();
    }

    public final BearerInterface getBtInterface() {
        return this.btInterface;
    }

    public abstract boolean connectBt();

    /**
     * Changes the Bluetooth state only when it differs, after logging the old and new names.
     * Entering 2 from a nonzero state calls onBtConnecting, and entering 0 calls onStateChanged;
     * setting the current state again fires neither. Example: 6 to 2 calls onBtConnecting, while 0
     * to 2 does not.
     */
    public final void setBtState(int state) {
        synchronized (this) {
            Logger.info("Device",
                    "setBtIfState[+], device: " + deviceName + ", current state: "
                            + StateLabels.stateName(this.btInterface.state) + ", new state: "
                            + StateLabels.stateName(state));
            synchronized (this) {
                int currentState = this.btInterface.state;
                if (currentState != state) {
                    synchronized (this.btInterface) {
                        this.btInterface.state = state;
                    }
                    if (currentState != 0 && state == 2) {
                        onBtConnecting();
                    }
                    if (state == 0) {
                        onStateChanged();
                    }
                }
            }
        }
    }

    public final int getBtState() {
        return this.btInterface.state;
    }

    public final boolean isBtReady() {
        boolean ready;
        synchronized (this) {
            ready = this.btInterface.state == 6;
        }
        return ready;
    }

    /**
     * Covers states 4 and above; unlike isBtReady, it reads the state without the object lock.
     */
    public final boolean isBtActive() {
        return this.btInterface.state >= 4;
    }

    /**
     * True when the adapter is on and a device is known for the link.
     */
    public final boolean isBleAvailable() {
        return this.btInterface.isAvailable();
    }

    /**
     * Unlike isBtReady, this also needs the adapter on and a device known.
     */
    public final boolean isBtReadyAndEnabled() {
        BearerInterface fab = this.btInterface;
        return fab.isAvailable() && (fab.state == 6);
    }

    /**
     * Any nonzero state on an available bearer; disconnectBt and needsDisconnect use the same
     * test.
     */
    public final boolean isBtBusy() {
        BearerInterface fab = this.btInterface;
        return (fab.isAvailable() && fab.state > 0);
    }

    public void onBtConnecting() {
    }

    public void onBtIdle() {
    }

    /**
     * Starts a Bluetooth teardown when the bearer is available and not idle, unless lastActionTime
     * is under 60000 ms old or dfuProgress is positive. Without a GATT handle it only sets state
     * 2. With one, it sets state 1 and calls gatt.disconnect if the manager reports the device
     * connecting or connected. Returns true only when a teardown started; for example, an action
     * 30000 ms ago logs the DFU message and returns false.
     */
    public final boolean disconnectBt() {
        synchronized (this) {
            BearerInterface fab = this.btInterface;
            if (fab.isAvailable() && fab.state > 0) {
                if ((this.lastActionTime <= 0 || SystemClock.elapsedRealtime() - lastActionTime >= 60000)
                        && this.dfuProgress <= 0) {
                    if (this.btContext == null || this.btContext.gatt == null) {
                        setBtState(2);
                    } else {
                        setBtState(1);
                        if (BleManager.instance == null) {
                            BleManager.instance = new BleManager();
                        }
                        BluetoothGatt gatt = this.btContext.gatt;
                        BluetoothDevice device = this.btContext.device;
                        if (gatt != null) {
                            try {
                                // Failures of the state query or of disconnect are swallowed;
                                // state 1 has already been set above.
                                if (BleManager.getInstance().bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTING
                                        || BleManager.getInstance().bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                                    gatt.disconnect();
                                }
                            } catch (Exception ex) {
                                // ignored
                            }
                        }
                    }
                    return true;
                } else {
                    Logger.info("Device", "" + this.deviceName
                            + " disconnectBt[-], device is waiting/progressing DFU...");
                }
                return false;
            }
        }
        Logger.info("Device", "" + this.deviceName + " disconnectBt[-]");
        return false;
    }
    
    /**
     * Drops the Bluetooth link and sets the given state (for example 2, disconnected).
     */
    public final void disconnect(int state) {
        // tryDisconnectBt only asks GATT to disconnect and does not close it; the state is set
        // whether or not that call succeeded.
        tryDisconnectBt();
        setBtState(state);
    }

    /**
     * Closes the GATT handle and then clears it, so later calls see no handle. A null btContext
     * throws inside the try and is logged, and the check below then skips the clear.
     */
    protected final void tryUnregisterGatt() {
        Logger.debug("Device", this.deviceName + " tryUnregisterGatt[+].");
        try {
            if (this.btContext.gatt != null) {
                this.btContext.gatt.close();
            }
        } catch (Exception ex) {
            Logger.error("Device", this.deviceName + " tryUnregisterGatt[-], exception: " + ex);
        }

        if (this.btContext != null) {
            this.btContext.gatt = null;
        }
    }

    /**
     * Calls gatt.disconnect only when the manager reports the device neither disconnected nor
     * disconnecting, so a link that is already closing is left alone. Any exception, including one
     * from a null btContext, is logged.
     */
    public final void tryDisconnectBt() {
        Logger.debug("Device", this.deviceName + " tryDisconnectBt[+].");
        try {
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager();
            }
            BleManager ble = BleManager.instance;
            int state = ble.bluetoothManager.getConnectionState(this.btContext.device, BluetoothProfile.GATT);
            if ((state != BluetoothGatt.STATE_DISCONNECTED)
                    && (state != BluetoothProfile.STATE_DISCONNECTING)) {
                if (this.btContext.gatt != null) {
                    this.btContext.gatt.disconnect();
                }
            }
        } catch (Exception ex) {
            Logger.error("Device", this.deviceName + " tryDisconnectBt[-], exception: " + ex);
        }
    }

    /**
     * Like setBtState but for the MQTT bearer; it logs only on an actual change and fires no
     * hooks.
     */
    public final void setMqttState(int state) {
        synchronized (this) {
            synchronized (this) {
                if (this.mqttInterface.state != state) {
                    Logger.info("Device", "setMqttIfState[+], device: " + deviceName
                            + ", current state: " + StateLabels.stateName(this.mqttInterface.state)
                            + ", new state: " + StateLabels.stateName(state));
                    synchronized (this.mqttInterface) {
                        this.mqttInterface.state = state;
                    }
                }
            }
        }
    }

    public abstract boolean connectMqtt();

    public final boolean isMqttReady() {
        boolean ready;
        synchronized (this) {
            ready = (this.mqttInterface.state == 6);
        }
        return ready;
    }

    public boolean isMqttConnected() {
        BearerInterface fab = this.mqttInterface;
        return (fab.isAvailable() && fab.state > 0);
    }

    public final boolean isMqttFullyReady() {
        BearerInterface fab = this.mqttInterface;
        return fab.isAvailable() && (fab.state == 6);
    }

    /**
     * MQTT is between PREPARE CONNECT (3) and CONNECTED (6).
     */
    public boolean isMqttConnecting() {
        return this.mqttInterface.state >= 3 && this.mqttInterface.state < 6;
    }

    /**
     * The MQTT link can be used: the broker link is up and the device can be reached over Wi-Fi.
     */
    public boolean isMqttAvailable() {
        return this.mqttInterface.isAvailable();
    }

    public void onMqttIdle() {
    }

    /**
     * Uses the same 60000 ms and DFU guard as disconnectBt. From state 3 upward it calls the
     * subclass's connectMqtt and then sets state 1; below 3 it resets the state to 0 and clears
     * occupied. Returns true only when one of those ran; when the bearer is unavailable, it logs
     * only if Wi-Fi is ready.
     */
    public final boolean disconnectMqtt() {
        synchronized (this) {
            if (this.mqttInterface.isAvailable()) {
                if ((this.lastActionTime <= 0
                        || SystemClock.elapsedRealtime() - this.lastActionTime >= 60000)
                        && (this.dfuProgress <= 0)) {
                    if (this.mqttInterface.state >= 3) {
                        connectMqtt();
                        setMqttState(1);
                    } else {
                        resetMqttState();
                    }
                    return true;
                } else {
                    Logger.info("Device", "" + this.deviceName
                            + " disconnectMqtt[-], device is waiting/progressing DFU...");
                }
                return false;
            }
        }
        if (isWifiReady()) {
            Logger.info("Device", "" + this.deviceName + " disconnectMqtt[-]");
        }
        return false;
    }

    /**
     * Also clears the occupied flag, not only the state.
     */
    public void resetMqttState() {
        setMqttState(0);
        this.mqttInterface.occupied = false;
    }

    /**
     * Ready for commands: a subclass with its own readiness overrides this.
     */
    public boolean isReady() {
        return isAnyReady();
    }

    public final boolean isAnyReady() {
        boolean ready;
        synchronized (this) {
            ready = isBtReady() || isMqttReady();
        }
        return ready;
    }

    public final boolean isAnyEnabled() {
        return (this.btInterface.reportValid) || (this.mqttInterface.reportValid);
    }

    /**
     * && binds before ||, so in the second half mqttInterface.isConnecting() alone satisfies the first
     * operand.
     */
    public final boolean isSyncPending() {
        // Example: Bluetooth reportValid and occupied with MQTT reportValid false makes the first
        // half true; both bearers unoccupied with MQTT not connecting give false.
        return (this.btInterface.reportValid && this.btInterface.occupied
                && (!this.mqttInterface.reportValid || this.mqttInterface.occupied || this.mqttInterface.isConnecting()))
                || ((this.mqttInterface.reportValid && this.mqttInterface.occupied || this.mqttInterface.isConnecting())
                        && (!this.btInterface.reportValid || this.btInterface.occupied));
    }

    public abstract boolean isOwned();

    public abstract boolean isWifiReady();

    /**
     * True when Bluetooth passes the isBtBusy test or MQTT is in any nonzero state, and no DFU is
     * requested or running.
     */
    public final boolean needsDisconnect() {
        BearerInterface fab = this.btInterface;
        return ((fab.isAvailable() && fab.state > 0) 
                || this.mqttInterface.state != 0)
                && !isWaitingDfu();
    }

    /**
     * A DFU was requested less than 60000 ms ago, or one is in progress.
     */
    public boolean isWaitingDfu() {
        // A dfuRequestTime of 0 or less counts as no request.
        return (this.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - this.dfuRequestTime < 60000L)
                || this.dfuProgress > 0;
    }

    /**
     * Every model is supported unless a subclass narrows it.
     */
    public boolean isSupportedModel() {
        return true;
    }

    /**
     * Called with each status advertisement of the device.
     */
    public void onAdvertisementSet(CmdTasks.ExStatus advData) {
    }

    /**
     * Pauses this device's queued command tasks; their labels carry the device id.
     */
    public void stopPendingTasks() {
        if (this.deviceId == null) {
            return;
        }
        // The shared CmdEngine is created on first use.
        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        CmdEngine.instance.pauseMatching(this.deviceId);
    }

    public boolean supportsDfu() {
        return false;
    }

    public void onDestroy() {
    }

    /**
     * Binds this object to a scanned advertisement under the object lock. It copies the type and
     * scan record, stamps the last known location and names the device by the scan record's
     * lowercase hex. It also replaces btContext with a new GattHandles holding only the device, so
     * any earlier GATT handle is no longer held here.
     */
    public void applyScanResult(GatewayAdvertisement ad) {
        synchronized (this) {
            this.deviceType = ad.type;
            LocationMonitor lm = LocationMonitor.getInstance();
            // The cached fix is fetched from the fused location API only when none is held yet.
            if (lm.lastLocation == null) {
                lm.lastLocation = LocationServices.FusedLocationApi.getLastLocation(lm.apiClient);
            }
            Location location = lm.lastLocation;
            this.longitude = HexUtils.getLongitude(location);
            this.latitude = HexUtils.getLatitude(location);
            // Example: latitude "1.5" and longitude "2.5" give "1.5,2.5".
            this.location = this.latitude + "," + this.longitude;

            this.scanRecord = ad.scanRecord;
            this.deviceName = HexUtils.toHex(ad.scanRecord).toLowerCase();
            this.btContext = new GattHandles();
            this.btContext.device = ad.device;
            BearerInterface fab = this.btInterface;
            synchronized (fab) {
                this.btInterface.state = 2;
            }
            this.lifecycleState = 6;
            // The direct write above has already set the state to 2, so this call only logs and
            // fires no hook.
            setBtState(2);
        }
    }


    /**
     * disconnected interfaces: BT -> MQTT
     */
    public void resetConnectionState() {
        // Resets Bluetooth to 0 unless it is already 0 or 2, so a device marked 2 by a scan keeps
        // that state; MQTT always goes to 0. The states are written directly, so no hooks fire.
        if (this.btInterface.state != 0
                && btInterface.state != 2) {
            BearerInterface fab = this.btInterface;
            synchronized (fab) {
                this.btInterface.state = 0;
            }
        }
 
        BearerInterface fab = this.mqttInterface;
        synchronized (fab) {
            this.mqttInterface.state = 0;
        }
        this.mqttInterface.ʽ = 0;

        this.disconnectAction = BluetoothDevice.ACTION_ACL_DISCONNECTED;
        this.lifecycleState = 6;
        this.reconnectable = true;
    }

    public final void setLifecycleState(int state) {
        synchronized (this) {
            if (this.lifecycleState != state) {
                this.lifecycleState = state;
            }
            // onStateChanged runs on every call, even when the state is unchanged.
            onStateChanged();
        }
    }

    public final int getLifecycleState() {
        return this.lifecycleState;
    }

    public void onStateChanged() {
    }

}
