/*
 * Keeps the app-side state of one lock and drives it over two bearers: a direct Bluetooth GATT
 * link, and an MQTT path through a gateway. Connection requests pass guards such as a DFU window,
 * readiness, permission and bearer state before a connector handler is started at a step. Read and
 * write commands are queued in CmdEngine on whichever bearers are available. Replies arrive
 * through onMessageEvent from EventBus, which parses characteristic data into ilockInfo,
 * ilockStatus, ilockVersion and ilockData and updates the stored SesameData. Lock and unlock
 * changes and software and hardware errors become DeviceActionLog records or account API uploads.
 * Many methods hold this object's monitor while they read or change that state.
 */
package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.XmppResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * The constructor registers each instance on the default EventBus, so it receives every
 * ProcedureEvent and filters by deviceId itself. resetConnectionState unregisters the two
 * connectors but not this object.
 */
public final class SesameDevice2 extends SesameDataHolder {
    /**
     * Last status parsed by StatusParser; null until the first status arrives. The getters built
     * on it return 0 while it is null.
     */
    public StatusParser ilockStatus;
    /**
     * Last ilock value parsed by DataParser: flags, position y and battery x. The lock predicates
     * read its flag bits, so they are all false until a value arrives.
     */
    public DataParser ilockInfo;
    public IlockVersion ilockVersion;
    /**
     * Filled from the first byte of the lock's data, read unsigned, by
     * setAutoLockInterval(byte[]), or set directly through the int setter.
     */
    public int autoLockInterval;
    /**
     * Latest advertisement passed to updateAdvertisement. saveDeviceActionLog takes its rssi, and
     * uses 0 while none has been seen.
     */
    private CmdTasks.ExStatus lastAdvData;
    public byte[] lastAdvBytes;
    /**
     * Set in updateData. It is the Base64 decoding of the stored access id, or the hex user id
     * from preferences when that access id is empty.
     */
    public byte[] accessKey;
    /** Command counter signed into each command (PayloadFilter.signCommand). */
    public CounterState state = new CounterState();
    public byte[] devicePassword;
    /**
     * Milliseconds compared in isTimeToRefresh; setting it to 0 makes the next check due.
     */
    public long lastSyncTime;
    /**
     * Flags of the previous ilock value, so that a hardware error is logged only when the flags
     * change.
     */
    private int lastFlags;
    /**
     * Status code of the previous status, so that a software error is logged once per change of
     * code.
     */
    private int lastCommandError;
    /**
     * Bit 0x01 of the advertisement or gateway info flags. isLockBitSet returns it, and the BLE
     * connect paths refuse while it is clear.
     */
    public boolean flagBit1;
    private boolean flagBit2;
    private boolean flagBit4;
    public boolean flagBit5;
    private boolean flagBit6;
    /**
     * Locked state last acted on by updateIlockValue or syncLockState. A locked flag that differs
     * from it while the bolt is not moving triggers the lock and unlock uploads.
     */
    private boolean previousIsLock;
    private CmdTasks.ExtraPayload ilockData;
    /** Failed connect attempts since the last advertisement was seen. */
    private int failCount;

    long lastStatusTime = 0;//ilock 最後回傳狀態的時間。
    /**
     * Set through setLockState: 3 after locking, 6 after unlocking, and 5 or 2 while moving from a
     * locked or unlocked position. getStatusStringRes turns it into a label.
     */
    public int lockState = 0;

    /**
     * Stamped when connectAndUnlock starts a connection or sends the unlock.
     */
    public long lastCommandTime = 0;

    /** Battery voltage under which the lock counts as low on battery. */
    private static final double LOW_BATTERY_VOLTS = 4.5;
    /** The last ilock value read showed a battery under LOW_BATTERY_VOLTS. */
    public boolean batteryLow;

    /** Set once this phone has bound the lock as its new owner. */
    public boolean bindCompleted;

    private BtConnector.ConnectSesameIlockHandler bleConnector;
    private CmdTasks.MqttConnectHandler mqttConnector;

    /**
     * Loads the keys from sesameData first, then builds both connectors around this device. It
     * registers for events only if this object is not already registered.
     */
    public SesameDevice2(SesameData sesameData) {
        synchronized (this) {
            this.updateData(sesameData);
        }

        this.previousIsLock = false;
        this.bleConnector = new BtConnector.ConnectSesameIlockHandler(this);
        this.mqttConnector = new CmdTasks.MqttConnectHandler(this);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public final void updateData(SesameData sesameData) {
        synchronized (this) {
            this.sesameData = sesameData;
            this.deviceId = this.sesameData.getDeviceId();

            // An empty access id means the key comes from the signed-in user id in preferences,
            // read as hex. Otherwise the access id is decoded as Base64.
            if (this.sesameData.getAccessId().isEmpty()) {
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                this.accessKey = HexUtils.hexToBytes(MemberPreference.preferences.getString("user_id", ""));
            } else {
                this.accessKey = Base64.decode(this.sesameData.getAccessId(), Base64.DEFAULT);
            }

            this.devicePassword = HexUtils.stringToBytes(this.sesameData.getDevicePassword());

            // When the data has the gateway disabled, the MQTT state is reset to 0.
            if (!this.getSesameData().enableGateway()) {
                setMqttState(0);
            }
        }
    }

    /**
     * Starts a full BLE connection at connector step -1 only if every guard passes, in this order:
     * no DFU requested in the last 60 000 ms and none in progress, no bearer already ready,
     * Bluetooth available, a known permission with the lock bit set, local state 2, and a system
     * GATT state that is not connecting, connected or disconnecting. Returns true only when the
     * connector was started.
     */
    @Override
    public final boolean connectBt() {
        synchronized (this) {
            Logger.d("Sesame", deviceId + " connectBt[+], bt state: " + StateLabels.stateName(getBtState()));

            // DFU requested within the last minute, or in progress
            if ((dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L) || dfuProgress > 0) {
                Logger.d("Sesame", deviceId + " connectBt[-], device is waiting/progressing DFU...");
                return false;
            }

            if (isAnyReady()) {
                Logger.d("Sesame", deviceId + " connectBt[-], already connected...");
                return false;
            }

            // A permission of -1 causes a reload from storage before the checks below, so a record
            // saved since construction is picked up.
            if (this.getSesameData().getPermission() == -1) {
                this.updateData(SesameData.getSesameData(this.deviceId));
            }

            if (!isBleAvailable()) {
                Logger.d("Sesame", deviceId + " connectBt[-], canSendBtConnectCommand " + isBleAvailable());
                return false;
            }

            // Checked again after the reload. A permission still at -1, or a clear lock bit from
            // the last advertisement or gateway info, refuses the connect.
            if (this.getSesameData().getPermission() == -1 || !this.isLockBitSet()) {
                Logger.d("Sesame", deviceId + " connectBt[-], reset or no permission");
                return false;
            }

            // 保證在不是 disconnected 狀態時，不會被加入到 BLE Manager 的 connect request queue
            if (getBtState() != 2) {
                Logger.d("Sesame", deviceId + " connectBt[-], btConnectionState is not disconnected or isOccupied " + getBtState());
                return false;
            }

            // App加入判斷如果device的狀態不是在disconnected，就不要重複呼叫connect。
            try {
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }
                BleManager oBleManager = BleManager.instance;

                // 回傳值: STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTING
                final int connectionState = oBleManager.bluetoothManager.getConnectionState(this.btContext.device, BluetoothProfile.GATT);
                if (connectionState == BluetoothProfile.STATE_CONNECTING
                        || connectionState == BluetoothProfile.STATE_CONNECTED
                        || connectionState == BluetoothProfile.STATE_DISCONNECTING) {
                    // already in flight
                    Logger.d("Sesame", deviceId + " connectBt[-], fail, gatt is connecting/connected/disconnecting...");
                    return false;
                }
                Logger.d("Sesame", deviceId + " connectBt[-], ble!");
                // State 4 is set before the connector starts, so a second call sees a state other
                // than 2 and returns false.
                this.setBtState(4);

                this.bleConnector.startFromStep(-1);
                return true;
            } catch (Exception e) {
                Logger.d("Sesame", deviceId + " connectBt[-], exception:" + e);
                return false;
            }
        }
    }

    /**
     * A variant of connectBt that skips the DFU, readiness and permission guards. It needs
     * Bluetooth available and state 2, and of the system GATT states only connecting blocks it. It
     * then sets state 4 and starts the connector at step -1.
     */
    public final boolean connectNewBt() {
        synchronized (this) {
            if (!isBleAvailable()) {
                Logger.d("Sesame", "connectNewBt[-], BluetoothAdapter.STATE_OFF");
                return false;
            }

            // 保證在不是 disconnected 狀態時，不會被加入到 BLE Manager 的 connect request queue
            if (getBtState() != 2) {
                Logger.logEvent();
                return false;
            }

            // App加入判斷如果device的狀態不是在disconnected，就不要重複呼叫connect。
            try {
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }
                BleManager oBleManager = BleManager.instance;

                // 回傳值: STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTING
                final boolean isConnecting = oBleManager.bluetoothManager.getConnectionState(this.btContext.device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTING;
                if (isConnecting) {
                    Logger.logEvent();
                    return false;
                }
            } catch (Exception e) {
                Logger.logEvent();
                return false;
            }

            Logger.logEvent();
            this.setBtState(4);

            this.bleConnector.startFromStep(-1);
            return true;
        }
    }

    /**
     * Fails the running attempt through the connector's own failure path. It does nothing when no
     * step is in progress.
     */
    public final void cancelBtConnect() {
        if (this.bleConnector.currentStep != null) {
            this.bleConnector.onConnectFail();
        }
    }

    /**
     * Starts the MQTT connection through the gateway at connector step -1, under the same DFU and
     * readiness guards as connectBt. The gateway id must start with the prefix in the code. The
     * MQTT state must be 2, with the bearer neither occupied nor connecting. State 3 is set before
     * the connector starts.
     */
    @Override
    public final boolean connectMqtt() {
        synchronized (this) {
            if ((dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L) || dfuProgress > 0) {
                Logger.d("Sesame", "connectMqtt[-], device is waiting/progressing DFU...");
                return false;
            }

            if (isAnyReady()) {
                Logger.d("Sesame", "connectMqtt[-], already connected... " + mqttInterface.state + ", " + getBtState());
                return false;
            }

            boolean canConnectMqtt = super.isMqttAvailable();
            if (canConnectMqtt) {
                if (GatewayManager.instance == null) {
                    GatewayManager.instance = new GatewayManager();
                }
                String gatewayId = this.getSesameData().getGatewayId();
                canConnectMqtt = gatewayId != null && gatewayId.startsWith("385610");
            }

            if (!canConnectMqtt) {
                Logger.d("Sesame", deviceId + " connectMqtt[-], device canSendMqttConnectCommand: " + mqttInterface.isAvailable());
                return false;
            }

            // State 1 is raised to 2 so it passes the check below; any state other than 2 refuses
            // the connect.
            if (mqttInterface.state == 1) {
                setMqttState(2);
            }

            boolean isMqttInvalid = mqttInterface.state != 2;
            if (isMqttInvalid || mqttInterface.occupied || mqttInterface.isConnecting()) {
                Logger.d("Sesame", deviceId + " connectMqtt[-], mqttConnectionState is not disconnected or isOccupied " + mqttInterface.state);
                return false;
            }

            Logger.d("Sesame", deviceId + " connectMqtt[+], sesame " + getSesameData().getDeviceName());
            setMqttState(3);

            this.mqttConnector.startFromStep(-1);
            return true;
        }
    }

    /**
     * Works like cancelBtConnect, but for the MQTT connector.
     */
    public final void cancelMqttConnect() {
        if (this.mqttConnector.currentStep != null) {
            this.mqttConnector.onConnectFail();
        }
    }

    /**
     * Looks up this lock's gateway by its id. Returns true only when that gateway exists and is
     * marked ready.
     */
    public final boolean isGatewayOnline() {
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        GatewayDevice oGateway = GatewayManager.instance.getGateway(this.getSesameData().getGatewayId());
        return oGateway != null && oGateway.ready;
    }

    /**
     * Records a scanned advertisement. The discovered time is saved first; then the flags and the
     * 6-byte payload are checked, and an invalid advertisement throws IllegalArgumentException.
     * With flags 0x85, the BLE bearer becomes occupied and auto-connect, flagBit1 is set, and bits
     * 0x02, 0x10 and 0x20 read clear.
     */
    public final void updateAdvertisement(CmdTasks.ExStatus status) {
        synchronized (this) {
            this.lastAdvData = status;
            this.getSesameData().setLatestDiscoveredTime(System.currentTimeMillis());
            this.getSesameData().save();

            final int flags = this.lastAdvData.flags;
            final byte[] bytes = this.lastAdvData.bytes;
            if (flags == -1 || bytes == null || bytes.length != 6)
                throw new IllegalArgumentException("Invalid deviceAdvData:" + status.toString());
            // A valid advertisement marks the BLE report valid and stamps its time in
            // milliseconds.
            this.btInterface.reportValid = true;
            this.btInterface.timeMs = System.currentTimeMillis();

            synchronized (this) {
                this.btInterface.occupied = (flags & 0x04) > 0;
                this.btInterface.autoConnect = (flags & 0x80) > 0;
                this.flagBit1 = (flags & 0x01) > 0;
                this.flagBit5 = (flags & 0x20) > 0;
                this.flagBit2 = (flags & 0x02) > 0;
                this.flagBit4 = (flags & 0x10) > 0;
            }
        }
    }

    /**
     * Stores a parsed status; a null status is ignored. Codes 3 to 10 and 12 to 14 are logged as a
     * software error only when they differ from the previous code. lastCommandError is updated for
     * every code, so the sequence 5, 5, 0, 5 logs twice.
     */
    public final void updateIlockStatus(StatusParser status) {
        synchronized (this) {
            if (status != null) {
                this.ilockStatus = status;
                if (this.ilockStatus != null) {
                    final byte errorCode = this.ilockStatus.statusCode;
                    switch (errorCode) {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                            // record a software error once per changed error code
                            if (this.lastCommandError != errorCode) {
                                String commandError = String.valueOf(errorCode & 0xff);
                                // Only permissions 0 and 1 may upload history; for other users
                                // nothing is logged.
                                Logger.w("Sesame", "saveDeviceErrorLog[+], canUploadHistory = " + (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1));
                                if (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1) {
                                    DeviceActionLog log = new DeviceActionLog(0);
                                    log.setDeviceId(this.deviceId.toUpperCase());
                                    log.setTimestamp(new Date().getTime());
                                    log.setCommandError(commandError);
                                    log.setShouldUpload(true);
                                    new GregorianCalendar().setTimeInMillis(log.getTimestamp());
                                    log.setShouldUploadAsSWError(true);
                                    log.setShouldUploadAsHWError(false);
                                    log.save();
                                    if (SesameManager.instance == null) {
                                        SesameManager.instance = new SesameManager();
                                    }
                                    // The log is saved locally first, then handed to SesameManager
                                    // for sending.
                                    SesameManager.sendSoftwareErrorLog(log);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    this.lastCommandError = errorCode;
                }

                Logger.i("Sesame", "[" + this.deviceId + "]updateIlockStatus[+], userCount=" + this.ilockStatus.userCount + ", historyCount=" + this.ilockStatus.historyCount);
            }
        }
    }

    /**
     * Stores a parsed ilock value and derives the rest from it: hardware errors, battery, the
     * stored locked flag, lastStatusTime and lockState, with uploads when the lock changes. A null
     * value is ignored.
     */
    public final void updateIlockValue(DataParser value) {
        synchronized (this) {
            if (value != null) {
                this.ilockInfo = value;
                if (this.ilockInfo != null) {
                    final int flags = this.ilockInfo.flags;
                    // record a hardware error when the flags changed and an error bit is set
                    if (this.lastFlags != flags && ((flags & 0x10) > 0 || (flags & 0x80) > 0 || (flags & 0x100) > 0 || (flags & 0x200) > 0
                            || (flags & 0x400) > 0 || (flags & 0x800) > 0 || (flags & 0x8000) > 0)) {
                        Logger.w("Sesame", "saveDeviceErrorLog[+].canUploadHistory = " + (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1));
                        if (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1) {
                            DeviceActionLog log = new DeviceActionLog(0);
                            log.setDeviceId(this.deviceId.toUpperCase());
                            log.setTimestamp(new Date().getTime());
                            log.setFlag(String.valueOf(flags));
                            log.setShouldUpload(true);
                            new GregorianCalendar().setTimeInMillis(log.getTimestamp());
                            log.setShouldUploadAsSWError(false);
                            log.setShouldUploadAsHWError(true);
                            log.save();
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.sendHardwareErrorLog(log);
                        }
                    }
                    this.lastFlags = flags;
                }

                // Battery volts come from the value's x field; below 4.5 V, batteryLow is set.
                getSesameData().setBattery(getBatteryVoltage());
                this.batteryLow = getBatteryVoltage() < LOW_BATTERY_VOLTS;
                getSesameData().setLocked(isLocked());
                getSesameData().save();
                this.lastStatusTime = System.currentTimeMillis();

                // Upload with messagesend to xmpp server.
                if (isLocked() != this.previousIsLock && !isMoving()) {
                    if (isLocked()) {
                        this.previousIsLock = isLocked();
                        setLockState(3);
                        getSesameData().setLocked(true);
                        getSesameData().save();
                        uploadActionResult(3);
                        uploadLockStatus();
                    } else {
                        this.previousIsLock = isLocked();
                        setLockState(6);
                        getSesameData().setLocked(false);
                        getSesameData().save();
                        uploadActionResult(6);
                        uploadLockStatus();
                    }
                } else if (isMoving()) {
                    if (this.previousIsLock) {
                        setLockState(5);
                    } else {
                        setLockState(2);
                    }
                }

                Logger.i("Sesame", "[" + this.deviceId + "]updateIlockValue[+], isLockSet=" + isLockSet() + ",isLocked=" + isLocked() + ",isMoving=" + isMoving() + ",isAutoLockOn=" + isAutoLockOn() + ",isEncrypted=" + (this.ilockInfo != null && (this.ilockInfo.flags & 0x4000) > 0) + ",previousIsLock=" + previousIsLock + ",lockState=" + lockState);
            }
        }
    }

    /**
     * Stores the parsed firmware version and saves its string and date in SesameData.
     * isVersionAfter and isVersionBefore read that string later.
     */
    private void updateIlockVersion(IlockVersion version) {
        synchronized (this) {
            if (version != null) {
                this.ilockVersion = version;
                Logger.i("Sesame", "[" + this.deviceId + "]updateIlockVersion[+], version=" + this.ilockVersion.version);
                final String st = version.version;
                final Calendar calendar = version.date;
                getSesameData().setDateLastReadVersion(calendar.getTime());
                getSesameData().setVersion(st);
                getSesameData().save();
            }
        }
    }

    /** Stores the extra data characteristic as read from the lock. */
    public final void updateIlockData(byte[] bytes) {
        updateIlockData(CmdTasks.ExtraPayload.parse(bytes));
    }

    /**
     * A null parse result is dropped and the previous data is kept.
     */
    private void updateIlockData(CmdTasks.ExtraPayload data) {
        synchronized (this) {
            if (data != null) {
                this.ilockData = data;
                Logger.i("Sesame", "[" + this.deviceId + "]updateIlockData[+], version=" + this.ilockData.toString());
            }

        }
    }

    /**
     * Reports how long a lock (3) or unlock (6) took, from the timestamp of the last matching
     * action log to now, together with the angle changed, as an add_action_result message. Any
     * other state, or no matching log, sends nothing. The account API client is created on first
     * use.
     */
    private void uploadActionResult(int lockingState) {
        DeviceActionLog deviceActionLog = null;

        if (lockingState == 3) {
            deviceActionLog = DeviceActionLog.getLastLockDeviceActionLog(this.deviceId.toUpperCase());
        } else if (lockingState == 6) {
            deviceActionLog = DeviceActionLog.getLastUnLockDeviceActionLog(this.deviceId.toUpperCase());
        }

        if (deviceActionLog != null) {
            Date startedAt = new Date(deviceActionLog.getTimestamp());
            Date endedAt = new Date(System.currentTimeMillis());
            AbstractMap<String, Object> data = new HashMap<>();
            data.put("type", "add_action_result");
            data.put("device_id", deviceActionLog.getDeviceId());
            data.put("start_at", HexUtils.formatDate(startedAt));
            data.put("end_at", HexUtils.formatDate(endedAt));
            data.put("angle_changed", getAngleChanged());
            if (CredentialsHolder.accountApi == null) {
                CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }
            Call<XmppResponse> call = CredentialsHolder.accountApi.updateXmpp(data);
            ApiCallback<XmppResponse> callback = new ApiCallback<>(XmppResponse.class, 1616);
            callback.enqueue(call);
        }
    }

    /**
     * Sends the current locked flag, nested under sesame, for this lock's UUID. The reply goes to
     * an ApiCallback.
     */
    private void uploadLockStatus() {
        AbstractMap<String, Object> data = new HashMap<>();
        AbstractMap<String, Object> simpleData = new HashMap<>();
        simpleData.put("locked", isLocked());
        data.put("sesame", simpleData);
        if (CredentialsHolder.accountApi == null) {
            CredentialsHolder.accountApi = CredentialsHolder.getRetrofit().create(AccountInterface.class);
        }
        Call<Void> call = CredentialsHolder.accountApi.updateStatus(this.getSesameData().getUUID(), data);
        ApiCallback<Void> callback = new ApiCallback<>(Void.class, 1617);
        callback.enqueue(call);
    }

    /** Whether this phone holds the lock's key: its device password is known. */
    public final boolean hasKey2() {
        return this.devicePassword != null && this.devicePassword.length > 0;
    }

    /** How many of this lock's command queues (Bluetooth, MQTT) still hold unsent commands. */
    public final int getPendingWriteCount() {
        // The BLE queue counts only while Bluetooth is active and a task matching SESAME_CMD_TASK
        // is pending. The MQTT queue counts when a task matching this lock's description is
        // pending. The result is therefore 0, 1 or 2.
        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        int count = 0;
        if (isBtActive() && CmdEngine.instance.hasPendingMatching("SESAME_CMD_TASK")) {
            count++;
        }
        if (CmdEngine.instance.hasPendingMatching(SesameMqttCommand.describeTask(this))) {
            count++;
        }
        return count;
    }

    /** Reads the lock's ilock value (position, battery, flags) again. */
    public final void refreshIlockInfo() {
        sendGattReadCommand(SesameCommand.CMD_READ_ILOCK_VALUE);
    }

    /**
     * Queues the read on each available bearer, so with both up the same read is sent twice.
     * Nothing is sent within 60 000 ms of a DFU request. Code 515 is sent over Bluetooth only.
     */
    private void sendGattReadCommand(SesameCommand command) {
        if (dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L) {
            return;
        }

        if (isBleAvailable()) {
            Logger.e("Sesame", "sendGattReadCommand[+], Bluetooth command: " + command.commandName);

            if (!(dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L)) {
                SesameGattReadCommand task = new SesameGattReadCommand(command, this);
                if (CmdEngine.instance == null) {
                    CmdEngine.instance = new CmdEngine();
                }
                CmdEngine.instance.submitCommand(task);
            }
        }

        if (isMqttAvailable()) {
            Logger.e("Sesame", "sendGattReadCommand[+], Bluetooth command via Mqtt: " + command.commandName);

            if (command.code != 515) {
                SesameMqttCommand cmd = new SesameMqttCommand(this, command);
                if (CmdEngine.instance == null) {
                    CmdEngine.instance = new CmdEngine();
                }
                CmdEngine.instance.submitCommand(cmd);
            }
        }
    }

    /**
     * Queues a write on each available bearer, BLE first. historyTag and token are copied into
     * each task under that task's own field names. For code 0x012a, payload must hold at least one
     * byte, which becomes the status or result byte. showResult becomes the BLE task's
     * shouldDisconnect.
     */
    public final void sendGattWriteCommand(SesameCommand2 command, byte[] payload, int historyTag, int token, boolean showResult) {
        if (dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L) {
            return;
        }

        // 1. 藍芽指令
        if (isBleAvailable()) {
            Logger.e("Sesame", "sendGattWriteCommand[+], Bluetooth command: " + command.commandName + ", need token: " + (this.getSesameData().getPermission() == 2));

            GattWriteCommandTask task = new GattWriteCommandTask(command, payload, this);
            task.resultState = token;
            task.writeHandle = historyTag;
            if (command.code == 0x012a) {
                task.statusByte = payload[0];
            }

            task.shouldDisconnect = showResult;
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.submitCommand(task);
        }

        // 2. MQTT 指令
        if (isMqttAvailable()) {
            // These five codes go over Bluetooth only; the MQTT path returns before building a
            // task.
            if (command.code == 0x0111 || command.code == 0x0112 || command.code == 0x0120 || command.code == 0x0126 || command.code == 0x0127) {
                return;
            }
            Logger.e("Sesame", "sendGattWriteCommand[+], Mqtt command: " + command.commandName);

            SesameMqttCommand cmd = new SesameMqttCommand(this, command, payload);
            cmd.userId = historyTag;
            cmd.keyIndex = token;

            if (command.code == 0x012a) {
                cmd.resultCode = payload[0];
            }
            // After the result the MQTT link is dropped, unless the app is in the foreground with
            // Wi-Fi auto-connect on.
            cmd.shouldNotify = showResult && (!SesameApplication.isAppInForeground() || !isWifiAutoConnectEnabled());
            // Codes 0x0101 and 0x0102 go through submitHighPriority; every other MQTT write is
            // queued normally.
            if (command.code == 0x0101 || command.code == 0x0102) {
                if (CmdEngine.instance == null) {
                    CmdEngine.instance = new CmdEngine();
                }
                CmdEngine.instance.submitHighPriority(cmd);
                return;
            }
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.submitCommand(cmd);
        }
    }

    /**
     * Writes and uploads a lock action, for permissions 0 and 1 only. It reads ilockInfo.flags and
     * ilockStatus.statusCode, so both must have been received before it is called. The actor is
     * the signed-in user and the remote actor is actorId. The rssi is 0 without an advertisement.
     */
    public final void saveDeviceActionLog(int lockingState, String actorId, int commandEntryPoint) {
        Logger.w("Sesame", "saveDeviceActionLog[+], canUploadHistory = " + (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1));
        if (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1) {
            DeviceActionLog log = new DeviceActionLog(lockingState);
            log.setDeviceId(this.deviceId.toUpperCase());
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            log.setActorId(MemberPreference.preferences.getString("user_id", ""));
            log.setAccessId(HexUtils.bytesToHex(this.accessKey));

            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            log.setActorName(SesameManager.getDisplayName(this.deviceId.toUpperCase(), MemberPreference.preferences.getString("user_id", "")));

            log.setRemoteActorId(actorId);
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            log.setRemoteActorName(SesameManager.getDeviceDisplayName(this.deviceId.toUpperCase(), actorId));
            log.setTimestamp(new Date().getTime());
            log.setLocation(location);
            log.setFlag(String.valueOf(this.ilockInfo.flags));
            log.setCommandError(String.valueOf(this.ilockStatus.statusCode & 0xFF));
            log.setCommandEntryPoint(DeviceActionLog.actionEntryPoint2String(commandEntryPoint));
            log.setShouldUpload(true);
            log.setShouldUploadAsSWError(false);
            log.setShouldUploadAsHWError(false);
            log.setRssi(lastAdvData != null ? lastAdvData.rssi : 0);

            // In iLock, always the command result is true
            log.setSucceed(true);

            // prevent same actor lock duplicate records
            if (DeviceActionLog.hasLogWithUserId(this.deviceId.toUpperCase(), log.getTimestamp())) {
                return;
            }

            // The log is saved only after the duplicate check passes, then sent through
            // SesameManager.
            log.save();

            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            SesameManager.instance.sendDeviceActionLog(log);
        }
    }

    /**
     * Every call posts event 1542 for this device, even when the state is unchanged. Subscribers
     * in EventBus POSTING mode run on this thread while the monitor is held.
     */
    public final void setLockState(int state) {
        synchronized (this) {
            this.lockState = state;
            DisconnectEvent event = new DisconnectEvent(1542, this.deviceId);
            EventBus.getDefault().post(event);
        }
    }

    public final int getStatusFlags() {
        synchronized (this) {
            return this.ilockStatus == null ? 0 : this.ilockStatus.flags;
        }
    }

    public final int getStatusValue() {
        synchronized (this) {
            return this.ilockStatus == null ? 0 : this.ilockStatus.angle;
        }
    }

    /**
     * Derived from the status flags through Units.toPercent; 0 before any status arrives.
     */
    public final double getBatteryLevel() {
        synchronized (this) {
            return this.ilockStatus == null ? 0 : Units.toPercent(this.ilockStatus.flags);
        }
    }

    /**
     * Angle from the last status, in degrees via Units. uploadActionResult sends it as
     * angle_changed.
     */
    public final double getAngleChanged() {
        synchronized (this) {
            return this.ilockStatus == null ? 0 : Units.toDegrees(this.ilockStatus.angle);
        }
    }

    /**
     * Raw position y of the last ilock value, 0 before one arrives. getLockPositionDegrees
     * converts it to degrees.
     */
    public final int getLockPosition() {
        synchronized (this) {
            return this.ilockInfo == null ? 0 : this.ilockInfo.y;
        }
    }

    public final double getLockPositionDegrees() {
        synchronized (this) {
            return Units.toDegrees(getLockPosition());
        }
    }

    public final double getNormalizedDegrees() {
        synchronized (this) {
            return Units.toDegrees(getNormalizedAngle());
        }
    }

    // Shifts the position by one turn (1024) depending on the angle and the locked state.
    public final int getNormalizedAngle() {
        // Example: lock set, angle 100, position 1300, locked. The angle is positive and below the
        // position, and 1300 % 1024 is 276, giving 276 - 1024 = -748; unlocked, it stays 1300.
        // With angle -50, position -1300 and locked, the angle is above the position. Java's
        // remainder keeps the sign, so -1300 % 1024 is -276, giving 748. Without the lock-set bit,
        // the raw position is returned.
        synchronized (this) {
            int angle = this.ilockStatus == null ? 0 : this.ilockStatus.angle;
            int position = this.ilockInfo == null ? 0 : this.ilockInfo.y;
            if (isLockSet()) {
                if (angle > 0) {
                    if (angle < position) {
                        // A position on an exact multiple of 1024 reduces to 0 instead of a full
                        // turn.
                        if (isLocked()) return (position % 1024 == 0) ? position % 1024 : position % 1024 - 1024;
                        else return position;
                    } else if (position < 0) {
                        if (isLocked()) return position;
                        else return position % 1024 + 1024;
                    } else return position;
                } else if (angle > position) {
                    if (isLocked()) return (position % 1024 == 0) ? position % 1024 : position % 1024 + 1024;
                    else return position;
                } else if (position > 0) {
                    if (isLocked()) return position;
                    else return position % 1024 - 1024;
                } else return position;

            } else return position;

        }

    }

    public final String getIlockVersion() {
        synchronized (this) {
            return this.ilockVersion == null ? "" : this.ilockVersion.version;
        }
    }

    /**
     * Battery volts from field x of the last value via Units; 0 before any value.
     */
    public final double getBatteryVoltage() {
        synchronized (this) {
            return this.ilockInfo == null ? 0 : Units.toVolts(this.ilockInfo.x);
        }
    }

    /**
     * Bit 0x01 of the value flags. While it is clear, getNormalizedAngle returns the raw position.
     */
    public final boolean isLockSet() {
        synchronized (this) {
            return this.ilockInfo != null && (this.ilockInfo.flags & 0x1) > 0;
        }

    }

    /**
     * Bit 0x04 of the value flags. It drives the lock transitions in updateIlockValue and the
     * choice made in connectAndUnlock and connectAndLock.
     */
    public final boolean isLocked() {
        synchronized (this) {
            return this.ilockInfo != null && (this.ilockInfo.flags & 0x4) > 0;
        }
    }

    /**
     * Bit 0x02 of the value flags. While it is set, updateIlockValue holds back the lock-change
     * uploads and shows state 5 or 2.
     */
    public final boolean isMoving() {
        synchronized (this) {
            return this.ilockInfo != null && (this.ilockInfo.flags & 0x2) > 0;
        }
    }

    /**
     * Bit 0x2000 of the value flags.
     */
    public final boolean isAutoLockOn() {
        synchronized (this) {
            return this.ilockInfo != null && (this.ilockInfo.flags & 0x2000) > 0;
        }
    }

    /**
     * Keeps the raw advertisement bytes and resets failCount, since the lock has just been seen
     * again.
     */
    @Override
    public final void onAdvertisementSet(CmdTasks.ExStatus advData) {
        synchronized (this) {
            super.onAdvertisementSet(advData);
            this.lastAdvBytes = advData.bytes;
            this.failCount = 0;
        }
    }

    /**
     * Aligns previousIsLock with the current flag and posts the matching state, 3 or 6. The next
     * updateIlockValue with the same flag then sees no change and uploads nothing.
     */
    public final void syncLockState() {
        synchronized (this) {
            this.previousIsLock = isLocked();
            if (isLocked()) setLockState(3);
            else setLockState(6);
        }
    }

    /**
     * After the base reset, reloads the data from storage and clears both connectors' step and
     * failIndex. It unregisters both connectors from EventBus and zeroes lastSyncTime, which makes
     * isTimeToRefresh due for permissions 0 and 1.
     */
    @Override
    public final void resetConnectionState() {
        super.resetConnectionState();

        this.sesameData = SesameData.getSesameData(this.deviceId);

        this.bleConnector.currentStep = null;
        this.bleConnector.failIndex = -1;
        if (EventBus.getDefault().isRegistered(this.bleConnector)) {
            EventBus.getDefault().unregister(this.bleConnector);
        }

        this.mqttConnector.currentStep = null;
        this.mqttConnector.failIndex = -1;
        if (EventBus.getDefault().isRegistered(this.mqttConnector)) {
            EventBus.getDefault().unregister(this.mqttConnector);
        }

        this.lastSyncTime = 0;
    }

    /**
     * Asks the gateway for this lock's info with CMD_SESAME_INFO, using the device id as payload.
     * It is skipped when the MQTT bearer is unavailable or a DFU is requested or running.
     */
    public final void fetchMqttAdvertisement() {
        if (!this.mqttInterface.isAvailable()) {
            Logger.d("Sesame", "getMqttAdv[-], device is not isBearerEnabled...");
            return;
        }
        if ((dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L) || dfuProgress > 0) {
            Logger.d("Sesame", "getMqttAdv[-], device is waiting/progressing DFU...");
            return;
        }

        SesameMqttCommand task = new SesameMqttCommand(7500, this, SesameCommand.CMD_SESAME_INFO, HexUtils.stringToBytes(this.deviceId));
        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        CmdEngine.instance.submitCommand(task);
    }

    /**
     * Compares firmware dates in the pattern yyyy-M-dd. It takes the version read from the lock
     * first, and the stored one when that is empty. A version one day later than the compared
     * string gives true. Equal dates, no version, or a string that fails to parse give false.
     */
    public final boolean isVersionAfter(String comparedVersionStr) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-M-dd", Locale.US);
        String version = this.getIlockVersion();
        if (version == null || version.isEmpty()) {
            version = this.getSesameData().getVersion();
        }
        if (version != null && !version.isEmpty()) {
            try {
                Date versionDate = dateFormatter.parse(version);
                Date comparedVersionDate = dateFormatter.parse(comparedVersionStr);
                if (versionDate != null && comparedVersionDate != null) {
                    return versionDate.after(comparedVersionDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Mirror of isVersionAfter using Date.before, with the same fallbacks returning false.
     */
    public final boolean isVersionBefore(String comparedVersionStr) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-M-dd", Locale.US);
        String version = this.getIlockVersion();
        if (version == null || version.isEmpty()) {
            version = this.getSesameData().getVersion();
        }
        if (version != null && !version.isEmpty()) {
            try {
                Date versionDate = dateFormatter.parse(version);
                Date comparedVersionDate = dateFormatter.parse(comparedVersionStr);
                if (versionDate != null && comparedVersionDate != null) {
                    return versionDate.before(comparedVersionDate);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Gateway use needs permission 0 or 1 and the gateway enabled in the data.
     */
    public final boolean canUseGateway() {
        return (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1) && getSesameData().enableGateway();
    }

    public final boolean isWifiAutoConnectEnabled() {
        return getSesameData().isEnableWiFiAutoConnect();
    }

    // string resource id for the current connection and lock state
    public final int getStatusStringRes() {
        // Only Bluetooth state 5 looks at lockState. Lock states 1 and 2 share one id, 4 and 5
        // share another, and any other lock state gets the default. Bluetooth state 6 and unknown
        // states share one id.
        switch (this.getBtState()) {
            case 0:
                return 2131689698;
            case 1:
                return 2131689694;
            case 2:
                return 2131689691;
            case 3:
                return 2131689692;
            case 4:
                return 2131689690;
            case 5:
                switch (this.lockState) {
                    case 1:
                    case 2:
                        return 2131689696;
                    case 3:
                        return 2131689695;
                    case 4:
                    case 5:
                        return 2131689701;
                    case 6:
                        return 2131689700;
                    default:
                        return 2131689699;
                }
            case 6:
                return 2131689693;
            default:
                return 2131689693;
        }
    }

    /**
     * Parses the bytes and stores them through updateIlockVersion. It returns true whatever the
     * parse yields.
     */
    public final boolean setVersionData(byte[] bytes) {
        this.updateIlockVersion(IlockVersion.parse(bytes));
        return true;
    }

    public final void setAutoLockInterval(int seconds) {
        synchronized (this) {
            this.autoLockInterval = seconds;
        }
    }

    /** Makes the next isTimeToRefresh check due at once. */
    public final void scheduleRefresh() {
        this.lastSyncTime = 0;
    }

    /**
     * Reads the first byte unsigned, so 0xF0 gives 240. Null returns false; an empty array is
     * logged and returns false. Bytes after the first are ignored.
     */
    public final boolean setAutoLockInterval(byte[] bytes) {
        if (bytes == null) return false;
        if (bytes.length > 0) {
            int autoLockInterval = (bytes[0] & 0xff);
            synchronized (this) {
                this.autoLockInterval = autoLockInterval;
            }
        } else {
            Logger.w("Sesame", "IlockData length for loading AutoLockInterval should grater than 0, invalid length: " + bytes.length + ", hexString: " + HexUtils.bytesToHex(bytes));
            return false;

        }
        return true;
    }

    /**
     * The lock reports, in its advertisement or its gateway info, that another device holds it
     * (paired bit 0x04 on either bearer).
     */
    public final boolean isRegistered() {
        return this.btInterface.occupied || this.mqttInterface.occupied;
    }

    /** Gives back this lock's hold on its state machine. */
    public final void releaseLock() {
        DeviceStateMachineManager.getInstance().release(this.deviceId);
    }

    /**
     * flagBit1 as last set by an advertisement or by the gateway info. The connect paths refuse
     * BLE while it is false.
     */
    public final boolean isLockBitSet() {
        synchronized (this) {
            return this.flagBit1;
        }
    }

    public final boolean isGatewayEnabled() {
        return this.getSesameData().enableGateway();
    }

    /**
     * Adds a gateway-id test to the base check: the id must start with the prefix in the code, and
     * a null id fails. connectMqtt repeats the same test inline.
     */
    @Override
    public final boolean isMqttAvailable() {
        boolean canConnectMqtt = super.isMqttAvailable();
        if (canConnectMqtt) {
            if (GatewayManager.instance == null) {
                GatewayManager.instance = new GatewayManager();
            }
            String gatewayId = this.getSesameData().getGatewayId();
            canConnectMqtt = gatewayId != null && gatewayId.startsWith("385610");
        }
        return canConnectMqtt;
    }

    /**
     * Runs a SesameMqttCommand built from this device at once, outside the queue. It then asks the
     * gateway, if one is found by id, to sync when stale.
     */
    public final void refreshGatewayState() {
        new SesameMqttCommand(this).doExecute();

        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        GatewayDevice oGateway = GatewayManager.instance.getGateway(this.getSesameData().getGatewayId());

        if (oGateway != null) {
            oGateway.syncIfStale();
        }
    }

    /**
     * Clears the MQTT bearer locally first, setting it not occupied and at state 0, and pauses the
     * first queued MQTT task for this lock. Only if the bearer is still available does it run
     * CMD_DISCONNECT at once, with the same first argument, 7500, that fetchMqttAdvertisement
     * passes.
     */
    public final void disconnectAll() {
        this.mqttInterface.occupied = false;
        setMqttState(0);

        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        CmdEngine oCommandQueue = CmdEngine.instance;
        oCommandQueue.pauseFirstMatching(SesameMqttCommand.describeTask(this));

        if (!this.mqttInterface.isAvailable())
            return;

        new SesameMqttCommand(0x1D4C, this, SesameCommand.CMD_DISCONNECT, HexUtils.stringToBytes(this.deviceId)).doExecute();
    }

    /**
     * Receives every procedure event on the posting thread. The high byte of the code picks the
     * kind: 1 is a GATT event filtered by address, 4 is a protocol message filtered by
     * description, and both must equal deviceId. Other kinds are ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public final void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code >> 8 == 1) {
            GattEvent btEvent = (GattEvent) event;
            if (!btEvent.address.equals(this.deviceId)) return;

            switch (event.code) {
                case 257:
                    // The action is stored for any ACL broadcast; only ACTION_ACL_DISCONNECTED
                    // sets state 2 and unregisters GATT.
                    final String action = btEvent.action;
                    synchronized (this) {
                        disconnectAction = action;
                    }
                    if (btEvent.action.contentEquals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        setBtState(2);
                        tryUnregisterGatt();
                    }
                    break;

                case 260:
                    // A disconnect is handled only when the reported state is disconnected and
                    // the GATT status is success.
                    if (btEvent.newState == BluetoothProfile.STATE_DISCONNECTED && btEvent.status == BluetoothGatt.GATT_SUCCESS) {
                        setBtState(2);
                        tryUnregisterGatt();
                        // out of reach, a held lock goes on through its gateway (else it waits to be seen again)
                        if (isMqttAvailable()) {
                            DeviceStateMachineManager.getInstance().reconnect(this.deviceId);
                        }
                    }
                    break;

                case 267:
                    // Only changes on NOTIFY_UUID are parsed as an ilock value, and each is
                    // followed by event 1538 for this device.
                    if (btEvent.characteristic != null) {
                        Logger.d("Sesame", "[" + btEvent.address + "][" + btEvent.characteristic.getUuid().toString() + "]" + ", EVT_GATT_CHARACTERISTIC_CHANGED[+].");
                        if (btEvent.payload.uuid.equals(GattUuids.NOTIFY_UUID)) {
                            final DataParser parser = DataParser.parseFromBytes(btEvent.payload.value);
                            this.updateIlockValue(parser);

                            DisconnectEvent event3 = new DisconnectEvent(1538, this.deviceId);
                            EventBus.getDefault().post(event3);
                        }
                    }
                    break;

            }
        } else if (event.code >> 8 == 4) {
            ProtocolMessage commandEvent = (ProtocolMessage) event;

            if (commandEvent.description == null || !commandEvent.description.equals(this.deviceId)) return;

            switch (event.code) {
                case 1042:
                    final Procedure.Decoder data = commandEvent.decoder;
                    if (data != null) {
                        Logger.d("Sesame", "[" + commandEvent.description + "][" + commandEvent.decoder.toString() + "], EVT_MQTT_SEND_MESSAGE[+].");

                        switch (data.opCode) {
                            // Acceptance raises the MQTT state to 4 if it is lower, and never
                            // lowers it. On rejection, whatever the error code, the state falls to
                            // 2 when it is not 1 and is either at most 0 or the app is in the
                            // foreground; otherwise refreshGatewayState runs.
                            case 3:
                                if (data.accepted) {
                                    if (mqttInterface.state < 4) {
                                        setMqttState(4);
                                    }
                                } else if (data.errorCode != 256 && data.errorCode != 19 && data.errorCode != 62 && data.errorCode != 8) {
                                    if (mqttInterface.state != 1 && (mqttInterface.state <= 0 || SesameApplication.isAppInForeground())) {
                                        setMqttState(2);
                                    } else refreshGatewayState();
                                } else {
                                    if (mqttInterface.state != 1 && (mqttInterface.state <= 0 || SesameApplication.isAppInForeground())) {
                                        setMqttState(2);
                                    } else refreshGatewayState();
                                }
                                break;

                            // Read result. Characteristics 24, 27, 30 and 32 feed the value,
                            // status, version and extra data; a status also stamps lastStateTime.
                            // Secure messages are passed on to the MQTT connector unless the state
                            // is 6.
                            case 5:
                                switch (data.characteristic) {
                                    case 24:
                                        updateIlockValue(DataParser.parseFromBytes(data.data));
                                        break;

                                    case 27:
                                        mqttInterface.lastStateTime = System.currentTimeMillis();
                                        updateIlockStatus(StatusParser.parse(data.data));
                                        break;

                                    case 30:
                                        updateIlockVersion(IlockVersion.parse(data.data));
                                        break;

                                    case 32:
                                        updateIlockData(CmdTasks.ExtraPayload.parse(data.data));
                                        break;
                                }

                                if (commandEvent.secure && mqttInterface.state != 6) {
                                    this.mqttConnector.onUpdate(commandEvent);
                                }
                                break;

                            // Same dispatch for a notification, except that a new value also posts
                            // event 1538.
                            case 6:
                                switch (data.characteristic) {
                                    case 24:
                                        updateIlockValue(DataParser.parseFromBytes(data.data));

                                        DisconnectEvent event1 = new DisconnectEvent(1538, this.deviceId);
                                        EventBus.getDefault().post(event1);
                                        break;

                                    case 27:
                                        mqttInterface.lastStateTime = System.currentTimeMillis();
                                        updateIlockStatus(StatusParser.parse(data.data));
                                        break;

                                    case 30:
                                        updateIlockVersion(IlockVersion.parse(data.data));
                                        break;

                                    case 32:
                                        updateIlockData(CmdTasks.ExtraPayload.parse(data.data));
                                        break;
                                }

                                if (commandEvent.secure && mqttInterface.state != 6) {
                                    this.mqttConnector.onUpdate(commandEvent);
                                }
                                break;

                            // The state drops to 2 and the MQTT bearer is marked occupied.
                            case 9:
                                setMqttState(2);
                                mqttInterface.occupied = true;
                                break;

                            case 14:
                            case 15:
                            case 16:
                            case 21:
                            case 41:
                            case 42:
                            case 44:
                                setMqttState(2);
                                break;

                            case 48:
                                // The payload is little-endian and at least 17 bytes long: flags,
                                // connected, six skipped bytes, a 4-byte sequence, a 4-byte device
                                // time in seconds, and a status byte. Fewer bytes throw; a null
                                // payload leaves info at its defaults.
                                final byte[] infoBytes = data.payload;
                                synchronized (this) {
                                    final MqttPayloads.SesameInfo info = new MqttPayloads.SesameInfo();
                                    if (infoBytes != null) {
                                        if (infoBytes.length < 17) {
                                            throw new IllegalArgumentException("Invalid SesameInfo length: " + infoBytes.length);
                                        }
                                        ByteBuffer buffer = ByteBuffer.wrap(infoBytes);
                                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                                        info.flags = buffer.get();
                                        info.connected = buffer.get() > 0;
                                        buffer.position(buffer.position() + 6);
                                        info.sequence = buffer.getInt();
                                        info.timestamp = buffer.getInt();
                                        info.status = buffer.get() & 0xff;
                                    }

                                    // the info is only trusted when its device time is less than 30 minutes old
                                    final long nowSeconds = System.currentTimeMillis() / 1000L;
                                    this.mqttInterface.lastInfoTime = nowSeconds;
                                    this.mqttInterface.timeMs = info.timestamp * 1000L;
                                    // Example: with now at 10 000 s and a device time of 8 000 s,
                                    // the gap is 2 000, which is not under 1 800. The report is
                                    // therefore invalid, the bearer is released, and state 0 is
                                    // set.
                                    this.mqttInterface.reportValid = nowSeconds - info.timestamp < 1800L;
                                    if (!this.mqttInterface.reportValid) {
                                        Logger.logWarning();
                                        this.mqttInterface.occupied = false;

                                        setMqttState(0);
                                        break;
                                    }

                                    final byte flags = info.flags;

                                    getSesameData().setLatestDiscoveredTime(System.currentTimeMillis());
                                    getSesameData().save();

                                    // Same bit layout as the advertisement, plus bit 0x40 into
                                    // flagBit6. Bit 0x04 sets occupied on the MQTT bearer rather
                                    // than the BLE one.
                                    this.flagBit5 = (flags & 0x20) > 0;
                                    this.flagBit6 = (flags & 0x40) > 0;
                                    this.flagBit1 = (flags & 0x01) > 0;
                                    this.flagBit2 = (flags & 0x02) > 0;
                                    this.flagBit4 = (flags & 0x10) > 0;
                                    this.mqttInterface.occupied = (flags & 0x04) > 0;
                                    this.mqttInterface.autoConnect = (flags & 0x80) > 0;

                                    // A valid report with MQTT at 0 moves the state to 2 and calls
                                    // connectMqtt at once. The monitor is reentrant, so the nested
                                    // synchronized block is entered on the same thread.
                                    if (this.mqttInterface.state == 0) {
                                        setMqttState(2);
                                        connectMqtt();
                                    }
                                }

                                break;

                        }
                    }

                    // Runs for every 1042 message, decoded or not: an unsecured message on port
                    // 251 releases the MQTT bearer and resets its state to 0.
                    if (commandEvent.port == 251 && !commandEvent.secure) {
                        this.mqttInterface.occupied = false;

                        setMqttState(0);
                    }
                    break;
            }
        }
    }

    /**
     * Queues CMD_RESET_TIMEOUT, with no payload, on each available bearer.
     */
    public final void sendResetCommand() {
        if (isBleAvailable()) {
            GattWriteCommandTask task = new GattWriteCommandTask(SesameCommand2.CMD_RESET_TIMEOUT, null, this);
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.submitCommand(task);
        }

        if (isMqttAvailable()) {
            SesameMqttCommand cmd = new SesameMqttCommand(this, SesameCommand2.CMD_RESET_TIMEOUT, null);
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.submitCommand(cmd);
        }
    }

    /** The link went down (state 2): the screens hear of it (1543) on the main thread, as message 32 tells them. */
    @Override
    public final void onBtConnecting() {
        new Handler(Looper.getMainLooper()).post(this::notifyStateChanged);
    }

    /**
     * Posts event 1543 for this device; onBtConnecting reaches it through the main looper.
     */
    public final void notifyStateChanged() {
        DisconnectEvent event3 = new DisconnectEvent(1543, this.deviceId);
        EventBus.getDefault().post(event3);
    }

    /**
     * Posts event 1537 for this device.
     */
    public final void notifyBtReady() {
        DisconnectEvent event3 = new DisconnectEvent(1537, this.deviceId);
        EventBus.getDefault().post(event3);
    }

    /**
     * When no bearer is ready, starts connectors at step 1 on every usable bearer and returns
     * whether any started. When one is ready, it sends the unlock at once. If the lock already
     * reads unlocked, it tells SesameManager and returns false instead.
     */
    public final boolean connectAndUnlock() {
        synchronized (this) {
            if ((dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L) || dfuProgress > 0) {
                Logger.d("Sesame", "connectAndUnLockSesame[-], device is waiting/progressing DFU...");
                return false;
            }

            Logger.d("Sesame", "connectAndUnLockSesame[+] : " + getBtState() + ", " + this.mqttInterface.state);

            if (!isAnyReady()) {

                // Skips connecting when both bearer states are nonzero, the lock has been
                // discovered before, and the stored record says unlocked.
                if (this.mqttInterface.state != 0 && getBtState() != 0 && this.getSesameData().getLatestDiscoveredTime() > 0 && !this.getSesameData().isLocked()) {
                    Logger.d("Sesame", "connectAndUnLockSesame[+] scanned is already unlock");
                    return false;
                }

                if (this.getSesameData().getPermission() == -1) {
                    this.updateData(SesameData.getSesameData(this.deviceId));
                }

                boolean isConnected = false;

                // BLE and MQTT can both start here, so the unlock may travel over two paths.
                if (isBleAvailable() && this.getSesameData().getPermission() != -1 && this.isLockBitSet()) {
                    Logger.d("Sesame", "connectAndUnLockSesame[-], ble!");
                    this.lastCommandTime = System.currentTimeMillis();
                    setBtState(4);

                    this.bleConnector.startFromStep(1);
                    isConnected = true;
                } else {
                    Logger.d("Sesame", "connectAndUnLockSesame[-], BluetoothAdapter.STATE_OFF");
                }

                if (isMqttAvailable()) {
                    Logger.d("Sesame", "connectAndUnLockSesame[-], mqtt! connect");
                    this.lastCommandTime = System.currentTimeMillis();
                    setMqttState(3);

                    this.mqttConnector.startFromStep(1);
                    isConnected = true;
                }

                return isConnected;
            }

            if (!isLocked()) {
                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }
                SesameManager.instance.notifyAutoUnlock(this.getSesameData());
                return false;
            }

            Logger.d("Sesame", "connectAndUnLockSesame[+] unlock");
            this.lastCommandTime = System.currentTimeMillis();
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            SesameManager.instance.showOpenSesameNotification(this.getSesameData());

            // historyTag 4 and token 2 go into the task fields. showResult false leaves
            // shouldDisconnect and shouldNotify false.
            this.sendGattWriteCommand(SesameCommand2.CMD_UNLOCK, null, 4, 2, false);
            return true;
        }
    }

    /**
     * Same flow as connectAndUnlock, but with connector step 0 and CMD_LOCK (historyTag 2, token
     * 1). When a bearer is ready and the lock already reads locked, it returns false. It does not
     * stamp lastCommandTime.
     */
    public final boolean connectAndLock() {

        synchronized (this) {
            if ((dfuRequestTime > 0L && SystemClock.elapsedRealtime() - dfuRequestTime < 60000L) || dfuProgress > 0) {
                Logger.d("Sesame", "connectAndLockSesame[-], device is waiting/progressing DFU...");
                return false;
            }

            Logger.d("Sesame", "connectAndLockSesame[+] : " + getBtState() + ", " + this.mqttInterface.state);
            if (!isAnyReady()) {

                // Skips connecting when both bearer states are nonzero, the lock has been
                // discovered before, and the stored record says locked.
                if (this.mqttInterface.state != 0 && getBtState() != 0 && this.getSesameData().getLatestDiscoveredTime() > 0 && this.getSesameData().isLocked()) {
                    Logger.d("Sesame", "connectAndLockSesame[+] scanned is already lock");
                    return false;
                }

                if (this.getSesameData().getPermission() == -1) {
                    this.updateData(SesameData.getSesameData(this.deviceId));
                }
                boolean isConnected = false;

                if (isBleAvailable() && this.getSesameData().getPermission() != -1 && this.isLockBitSet()) {
                    Logger.d("Sesame", "connectAndLockSesame[-], ble!");
                    this.setBtState(4);

                    this.bleConnector.startFromStep(0);
                    isConnected = true;
                } else {
                    Logger.d("Sesame", "connectAndLockSesame[-], BluetoothAdapter.STATE_OFF");
                }

                if (isMqttAvailable()) {
                    Logger.d("Sesame", "connectAndLockSesame[-], mqtt! connect");
                    setMqttState(3);

                    this.mqttConnector.startFromStep(0);
                    isConnected = true;
                }
                return isConnected;
            }
            if (isLocked()) {
                Logger.d("Sesame", "connectAndLockSesame[+] connected is already lock");
                return false;
            }

            Logger.d("Sesame", "connectAndLockSesame[+] lock");
            this.sendGattWriteCommand(SesameCommand2.CMD_LOCK, null, 2, 1, false);
            return true;
        }

    }

    /**
     * The high byte of the code picks the path. 0x0101 >> 8 is 1, a write; 515 (0x0203) >> 8 is 2,
     * a read. Any other high byte sends nothing.
     */
    public final void sendCommand(int command, byte[] payload, int historyTag, int token) {
        if ((command >> 8) == 1) {
            this.sendGattWriteCommand(SesameCommand2.fromCode(command), payload, historyTag, token, false);
        } else if ((command >> 8) == 2) {
            this.sendGattReadCommand(SesameCommand.fromCode(command));
        }
    }

    /**
     * Due for permissions 0 and 1 when more than 240 000 ms have passed since lastSyncTime. After
     * lastSyncTime is zeroed, the check is due at once.
     */
    public final boolean isTimeToRefresh() {
        long interval = 4 * 60 * 1000; // 4 mins
        return (getSesameData().getPermission() == 0 || getSesameData().getPermission() == 1) && System.currentTimeMillis() - this.lastSyncTime > interval;
    }
}
