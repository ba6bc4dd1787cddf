/*
 * Manages the lock devices held in DeviceRegistry for the app. Most public methods look a device
 * up by id, check under its monitor that it is reachable over BLE or through its MQTT interface
 * and not inside a firmware-update window, then either wrap a command code in a TypedMessage for
 * CommandDispatcher or call sendCommand on the device directly. Location updates drive a
 * per-device in/out-of-region counter that arms auto-unlock and posts notifications. Other methods
 * fetch history or upload action and error logs through the Retrofit AccountInterface kept in
 * CredentialsHolder. Instance methods read context, so initialize must run first.
 */
package app.sesame;

import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;

import co.elvotor.sesame.home.LaunchingActivity;
import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.ProfileData;
import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.model.SesameNotification;
import co.elvotor.sesame.model.UserData;
import co.elvotor.sesame.model.XmppVCard;
import co.elvotor.sesame.network.AccountInterface;
import co.elvotor.sesame.network.response.DeviceAuditResponse;
import co.elvotor.sesame.network.response.XmppResponse;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import retrofit2.Call;

public final class SesameManager {

    /**
     * Created lazily by getInstance, and re-checked for null by static methods such as
     * onLocationChanged and notifyAutoUnlock; it is a plain public field, so callers can also
     * replace it.
     */
    public static SesameManager instance = null;

    /**
     * Returns the shared manager, creating it on first use; a manager created here has a null
     * context until initialize is called on it.
     */
    public static SesameManager getInstance() {
        if (instance == null) {
            instance = new SesameManager();
        }
        return instance;
    }

    /**
     * Application context set by initialize. Methods that call getSystemService, getString or
     * getExternalFilesDir on it throw NullPointerException if they run before initialize.
     */
    public Context context = null;
    /**
     * Holds the device passed to setSesame, which also stamps and saves that device's data.
     */
    public SesameDevice2 sesame = null;
    /**
     * Maps a device id to the wall-clock time, in milliseconds as a decimal string, of that
     * device's last service notification. The same string is used as the notification tag by the
     * open and auto-unlock notifications, so when an entry exists they replace the service
     * notification instead of adding a new one.
     */
    private HashMap<String, String> lastNotifyTimes = new HashMap<>();

    /**
     * Tag passed to Logger with every log line written by this class.
     */
    private static final String MODULE_ID = "SesameManager";
    /**
     * Extra argument given to sendCommand with the lock and unlock commands; every other direct
     * sendCommand call here passes 0 in that position.
     */
    private static final int C_LOCK_CMD = 1;
    private static final int C_UNLOCK_CMD = 2;
    /**
     * Message codes for TypedMessage. C_SET_APP_DEVICE_NAME_CMD and C_DELETE_APP_SESAME_CMD share
     * the values 1 and 2 with the lock codes above, but those go to sendCommand rather than into a
     * message, so the values never meet.
     */
    private static final int C_REGISTER_NEW_SESAME_CMD = 0;
    private static final int C_SET_APP_DEVICE_NAME_CMD = 1;
    private static final int C_DELETE_APP_SESAME_CMD = 2;
    private static final int C_GET_SESAME_HISTORY_POST_LOG_CMD = 3;
    private static final int C_GET_SESAME_VERSION_CMD = 4;
    private static final int C_GET_SESAME_DATA_CMD = 5;
    private static final int C_CLEAR_ALL_SESAME_DATA_CMD = 6;
    /**
     * The message codes jump from 6 to 18; 13 to 17 are taken by the AP_COMMAND_ codes below, so
     * each code placed in a TypedMessage by this class is distinct.
     */
    private static final int C_ADD_IFTTT_CMD = 18;
    private static final int C_REMOVE_IFTTT_CMD = 19;
    private static final int C_DO_RELOAD_APP_DATA_CMD = 20;
    private static final int S_REQUEST_SETUP_SESAME_CMD = 21;
    private static final int S_SET_LOCATION_CMD = 22;
    private static final int C_SET_SESAME_2_MANAGER_CMD = 23;

    /**
     * Guest and manager message codes. The add and update codes carry a GuestInfo payload, while
     * the two remove codes carry the bare guest id string.
     */
    private static final int AP_COMMAND_ADD_GUEST = 13;
    private static final int AP_COMMAND_UPDATE_GUEST = 14;
    private static final int AP_COMMAND_REMOVE_GUEST = 15;
    private static final int AP_COMMAND_ADD_MANAGER = 16;
    private static final int AP_COMMAND_REMOVE_MANAGER = 17;

    /**
     * Stores the device and, when it is not null, stamps its data with the current wall-clock time
     * and saves it; passing null clears the field without saving anything.
     */
    public final void setSesame(SesameDevice2 sesame) {
        this.sesame = sesame;
        if (null != this.sesame) {
            this.sesame.getSesameData().setTimeStamp(System.currentTimeMillis());
            this.sesame.getSesameData().save();
        }
    }

    /**
     * Payload for guest and manager messages; only the fields a caller sets are non-null. For
     * example, addManager fills guestId and devicePassword, and updateGuest fills guestId and
     * nickName.
     */
    public static final class GuestInfo {

        /**
         * Id of the guest or manager the message applies to; set by addGuest, updateGuest and
         * addManager.
         */
        public String guestId;

        public String devicePassword;

        public String nickName;

        /** How long a guest's access lasts, as sent to the server and the device. */
        public String period;
    }

    /**
     * Binds a new device over BLE. It fills the device's stored data with the owner id, a fresh
     * password and its encrypted form, the given name and lock state 6, pushes that data into the
     * device, then submits a registration message. Returns false, doing nothing, when the device
     * is null or BLE is unavailable.
     */
    public static boolean bindNewSesame(final SesameDevice2 sesame, String deviceName) {
        if (null != sesame) {
            synchronized (sesame) {
                if (sesame.isBleAvailable()) {
                    // The data is loaded from storage by device id rather than taken from the
                    // device object, and it replaces the device's data through updateData below.
                    SesameData sesameData = SesameData.getSesameData(sesame.deviceId);

                    if (AppState.Holder.instance == null) {
                        AppState.Holder.instance = new AppState.Holder();
                    }

                    // Throws RuntimeException when preferences were never initialized; a missing
                    // user_id key instead yields an empty owner id.
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }

                    sesameData.setOwnerId(MemberPreference.preferences.getString("user_id", ""));
                    // The plain password is generated first because the encrypted copy a few lines
                    // down is computed from getDevicePassword; reversing the order would encrypt
                    // whatever value was there before.
                    sesameData.setDevicePassword(AesGcmCipher.generatePassword());
                    sesameData.setDeviceName(deviceName);
                    // 6 is the state written for a newly bound device; the same setter on the
                    // device takes 1 in lockSesame and 4 in unlockSesame.
                    sesameData.setLockState(6);
                    sesameData.setEncryptedDevicePassword(AesGcmCipher.encrypt(sesameData.getDevicePassword()));
                    // Pushes the edited data into the live device before the message is built, so
                    // the device object the message refers to already carries the new password and
                    // name.
                    sesame.updateData(sesameData);

                    // The message carries the device as header and its BLE context as connection;
                    // the payload stays unset for registration.
                    TypedMessage message = new TypedMessage<>(C_REGISTER_NEW_SESAME_CMD);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    // The dispatcher, like DeviceRegistry and the other shared instances used
                    // here, is created on first use by whichever caller reaches it first.
                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        // Reached only when the device is null or BLE is unavailable.
        Logger.debug(MODULE_ID, "bindNewSesame[-]");

        return false;
    }

    /**
     * Submits a delete message for a registered device. Returns false when the id is not in the
     * registry or a firmware update is pending or running; true only means the message was handed
     * to the dispatcher, not that the device was removed.
     */
    public static boolean unregisterSesame(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        // The registry result is cast to SesameDevice2, so an entry of another type throws
        // ClassCastException here; a missing id yields null, which the next check handles.
        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            // The DFU check runs under the device's monitor so dfuRequestTime and dfuProgress are
            // read together; the monitor is released before the message is built.
            synchronized (sesame) {
                // a DFU was requested within the last minute, or one is running
                final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                final boolean inDfu = sesame.dfuProgress > 0;

                // Example: a request made 30000 ms ago gives 30000 < 60000, so the call is
                // refused; at 61000 ms it passes unless dfuProgress is still above 0. A
                // dfuRequestTime of 0 never blocks.
                if (waitForDfu || inDfu) {
                    Logger.debug(MODULE_ID, "unregisterSesame[-], device is waiting/progressing DFU...");

                    return false;
                }
            }

            // No reachability check is made for deletion; the message is submitted whether the
            // device is reachable or not.
            TypedMessage message = new TypedMessage<>(C_DELETE_APP_SESAME_CMD);

            message.header = sesame;

            message.connection = sesame.btContext;

            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.submitProcedure(message);

            return true;
        }
        return false;
    }

    /**
     * Same flow as unregisterSesame with the new name as payload; the name is not checked, so null
     * or empty text is passed on as given.
     */
    public static boolean renameSesame(String deviceId, String newName) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                final boolean inDfu = sesame.dfuProgress > 0;

                if (waitForDfu || inDfu) {
                    Logger.debug(MODULE_ID, "renameSesame[-], device is waiting/progressing DFU...");

                    return false;
                }
            }

            TypedMessage message = new TypedMessage<>(C_SET_APP_DEVICE_NAME_CMD);

            message.header = sesame;

            message.connection = sesame.btContext;

            message.payload = newName;

            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.submitProcedure(message);

            return true;
        }
        return false;
    }

    /**
     * Requests setup through the dispatcher. Only permissions 0 and 1 qualify and the network must
     * be available; no connection is attached and no DFU check is made.
     */
    public final boolean requestSesameSetup(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            // Permission 0 or 1 counts as admin here, in clearSesamePowerReload and in
            // setSesameAutoUnlockEnabled; any other value, for example 2, makes the method return
            // false.
            boolean admin = (sesame.getSesameData().getPermission() == 0) || (sesame.getSesameData().getPermission() == 1);

            if (admin && NetUtilities.isNetworkAvailable(context)) {
                TypedMessage message = new TypedMessage<>(S_REQUEST_SETUP_SESAME_CMD);

                message.header = sesame;

                if (CommandDispatcher.instance == null) {
                    CommandDispatcher.instance = new CommandDispatcher();
                }

                CommandDispatcher.instance.submitProcedure(message);

                return true;
            }
        }
        return false;
    }

    /**
     * Sends the coordinates to the dispatcher when the network is available; it needs no admin
     * permission, no BLE link and no DFU check.
     */
    public final boolean setSesameLocation(String deviceId, double latitude, double longitude) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            if (NetUtilities.isNetworkAvailable(context)) {
                TypedMessage message = new TypedMessage<>(S_SET_LOCATION_CMD);

                message.header = sesame;

                // Index 0 holds latitude and index 1 longitude.
                message.payload = new double[]{latitude, longitude};

                if (CommandDispatcher.instance == null) {
                    CommandDispatcher.instance = new CommandDispatcher();
                }

                CommandDispatcher.instance.submitProcedure(message);

                return true;
            }
        }

        return false;
    }

    /**
     * Writes the auto-lock delay straight to the device through sendCommand. A Java byte is
     * signed, so a delay above 127 must be passed in two's-complement form: 200 is passed as
     * (byte) -56, and the array then holds the bit pattern 0xC8.
     */
    public static boolean setSesameAutoLockInterval(String deviceId, byte delaySecs) {
        Logger.debug(MODULE_ID, "setSesameAutoLockInterval[+]");

        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                // usable when reachable over BLE and online, or when the reported status allows it
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    Logger.debug(MODULE_ID, "setSesameAutoLockInterval[++]");

                    // DFU gating is checked only after reachability, so an unreachable device
                    // returns false without writing the DFU log line.
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "setSesameAutoLockInterval[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    // Even when the device counts as reachable, the write is skipped and false
                    // returned until the device reports advertisement bit 0x20 (flagBit5).
                    if (sesame.flagBit5) {
                        // The delay is the only payload byte; both trailing arguments are 0 for
                        // this command.
                        sesame.sendCommand(SesameCommand2.CMD_AUTOLOCK_PERIOD.code, new byte[]{delaySecs}, 0, 0);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Turns auto-lock on with a payload-free command; it has the same reachability, DFU and
     * flagBit5 gates as setSesameAutoLockInterval.
     */
    public static boolean enableSesameAutoLock(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "enableSesameAutoLock[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    if (sesame.flagBit5) {
                        sesame.sendCommand(SesameCommand2.CMD_AUTOLOCK_ON.code, null, 0, 0);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Turns auto-lock off with a payload-free command, under the same gates as
     * enableSesameAutoLock.
     */
    public static boolean disableSesameAutoLock(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {

                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "disableSesameAutoLock[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    if (sesame.flagBit5) {
                        sesame.sendCommand(SesameCommand2.CMD_AUTOLOCK_OFF.code, null, 0, 0);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Needs only isBleAvailable: isBtReady and the MQTT path are not consulted. The angle is
     * recorded in the device's data before CMD_SET_LOCK is sent with a null payload; the data is
     * not saved here.
     */
    public static boolean setSesameLockAngle(String deviceId, double degrees) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if (sesame.isBleAvailable()) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "setSesameLockAngle[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    // Written under the device monitor while it is still held, so no other command
                    // on this device interleaves between the update and the send.
                    sesame.getSesameData().setLockAngle(degrees);

                    sesame.sendCommand(SesameCommand2.CMD_SET_LOCK.code, null, 0, 0);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends CMD_SET_UNLOCK with no payload under the same BLE-only gate as setSesameLockAngle;
     * unlike that method, nothing is stored locally.
     */
    public static boolean setSesameUnLockAngle(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if (sesame.isBleAvailable()) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "setSesameUnLockAngle[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    sesame.sendCommand(SesameCommand2.CMD_SET_UNLOCK.code, null, 0, 0);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Locks only when the device is reachable, outside the DFU window, not already locked and
     * flagBit5 is set; hidIndex is passed through to sendCommand. The parameter is used as a
     * registry key exactly like deviceId elsewhere.
     */
    public static boolean lockSesame(String deviceAddress, int hidIndex) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "lockSesame[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    // Locking an already locked device returns false rather than sending again;
                    // isLocked and flagBit5 are read under the same monitor as the state change
                    // below.
                    if (!sesame.isLocked() && sesame.flagBit5) {
                        // The local state becomes 1 before sendCommand runs, so readers of the
                        // device see the change even if the command does not complete.
                        sesame.setLockState(1);

                        sesame.sendCommand(SesameCommand2.CMD_LOCK.code, null, hidIndex, C_LOCK_CMD);

                        return true;
                    }

                    // Logged when the device is reachable but already locked or flagBit5 is clear;
                    // the logCaller after the block then runs as well, so that path logs twice.
                    Logger.logCaller();
                }
            }
        }

        Logger.logCaller();

        return false;
    }

    /**
     * Mirror of lockSesame: it acts only when the device is currently locked, sets local state 4
     * first, and sends CMD_UNLOCK with C_UNLOCK_CMD.
     */
    public static boolean unlockSesame(String deviceId, int hidIndex) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "unlockSesame[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    // An unlocked device, or one without flagBit5, gets no command and the method
                    // returns false after logging.
                    if (sesame.isLocked() && sesame.flagBit5) {
                        sesame.setLockState(4);

                        sesame.sendCommand(SesameCommand2.CMD_UNLOCK.code, null, hidIndex, C_UNLOCK_CMD);

                        return true;
                    }

                    Logger.logCaller();
                }
            }
        }

        Logger.logCaller();

        return false;
    }

    /**
     * Submits a history-log request through the dispatcher; it needs only isBtReady, not
     * isBleAvailable or the MQTT path.
     */
    public static boolean loadHistoryFromSesame(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if (sesame.isBtReady()) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "loadHistoryFromSesame[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(C_GET_SESAME_HISTORY_POST_LOG_CMD);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Asks the server for lock history of the device's stored UUID from cursor onward; true only
     * means the call was enqueued. String.valueOf on a double gives "12.0" for 12 and exponent
     * form such as "1.5E9" for 1500000000.
     */
    public final boolean fetchLockHistory(String deviceId, double cursor) {
        if (NetUtilities.isNetworkAvailable(context)) {
            if (CredentialsHolder.service == null) {
                CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }

            // The UUID comes from stored data rather than the registry, so this works for ids that
            // are not registered.
            String deviceUuid = SesameData.getSesameData(deviceId).getUUID();

            Call<DeviceAuditResponse> call = CredentialsHolder.service.getHistory(deviceUuid, "lock", String.valueOf(cursor));

            // The response is handled by ApiCallback, tagged 1601; this method returns before it
            // arrives.
            new ApiCallback<>(DeviceAuditResponse.class, 1601).enqueue(call);

            Logger.logCaller();

            return true;
        }
        return false;
    }

    /**
     * Same as fetchLockHistory with the keychain category and tag 1602.
     */
    public final boolean fetchKeychainHistory(String deviceId, double cursor) {
        if (NetUtilities.isNetworkAvailable(context)) {
            if (CredentialsHolder.service == null) {
                CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
            }

            String deviceUuid = SesameData.getSesameData(deviceId).getUUID();

            Call<DeviceAuditResponse> call = CredentialsHolder.service.getHistory(deviceUuid, "keychain", String.valueOf(cursor));

            new ApiCallback<>(DeviceAuditResponse.class, 1602).enqueue(call);

            Logger.logCaller();

            return true;
        }
        return false;
    }

    /**
     * Requests the firmware version through the dispatcher under the usual reachability and DFU
     * gates.
     */
    public static boolean loadVersionFromSesame(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {

                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "loadVersionFromSesame[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(C_GET_SESAME_VERSION_CMD);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requests the device's data through the dispatcher under the same gates as
     * loadVersionFromSesame.
     */
    public static boolean loadDataFromSesame(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "loadDataFromSesame[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(C_GET_SESAME_DATA_CMD);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Submits the clear-all message only for an admin (permission 0 or 1) on a reachable device
     * outside the DFU window; a non-admin gets false before the DFU check, so no DFU log line is
     * written.
     */
    public static boolean clearSesamePowerReload(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    boolean admin = (sesame.getSesameData().getPermission() == 0) || (sesame.getSesameData().getPermission() == 1);

                    if (admin) {
                        final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                        final boolean inDfu = sesame.dfuProgress > 0;

                        if (waitForDfu || inDfu) {
                            Logger.debug(MODULE_ID, "clearSesamePowerReload[-], device is waiting/progressing DFU...");

                            return false;
                        }

                        TypedMessage message = new TypedMessage<>(C_CLEAR_ALL_SESAME_DATA_CMD);

                        message.header = sesame;

                        message.connection = sesame.btContext;

                        if (CommandDispatcher.instance == null) {
                            CommandDispatcher.instance = new CommandDispatcher();
                        }

                        CommandDispatcher.instance.submitProcedure(message);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Submits a reload message for any registered device with no reachability, network or DFU
     * check and no connection attached.
     */
    public static boolean reloadSesame(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            TypedMessage message = new TypedMessage<>(C_DO_RELOAD_APP_DATA_CMD);

            message.header = sesame;

            if (CommandDispatcher.instance == null) {
                CommandDispatcher.instance = new CommandDispatcher();
            }

            CommandDispatcher.instance.submitProcedure(message);

            return true;
        }

        return false;
    }

    /**
     * Returns 1325 at the first null among deviceId, nickName, guestDevicePassword and guestId;
     * devicePassword is not checked. Otherwise returns 1281 when blocked by DFU, 1025 once the
     * message is submitted, and 1280 when the device is missing or unreachable.
     */
    public static int addGuest(String deviceId, String nickName, String guestDevicePassword, String guestId, String devicePassword) {
        if (null == deviceId) {
            Logger.error(MODULE_ID, "addGuest[-], deviceAddress required");

            return 1325;
        }

        if (null == nickName) {
            Logger.error(MODULE_ID, "addGuest[-], nickName required");

            return 1325;
        }

        if (null == guestDevicePassword) {
            Logger.error(MODULE_ID, "addGuest[-], guestDevicePassword required");

            return 1325;
        }

        if (null == guestId) {
            Logger.error(MODULE_ID, "addGuest[-], guestId required");

            return 1325;
        }

        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "addGuest[-], device is waiting/progressing DFU...");

                        return 1281;
                    }

                    TypedMessage message = new TypedMessage<>(AP_COMMAND_ADD_GUEST);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    // A fresh GuestInfo per call; nickName is only null-checked above and is not
                    // placed in it.
                    GuestInfo ui = new GuestInfo();

                    ui.guestId = guestId;

                    ui.devicePassword = guestDevicePassword;

                    ui.period = devicePassword;

                    message.payload = ui;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return 1025;
                }
            }
        }

        return 1280;
    }

    /**
     * Sends a rename for an existing guest; neither guestId nor nickName is checked for null, so
     * nulls reach the payload as given.
     */
    public static boolean updateGuest(String deviceId, String guestId, String nickName) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "updateGuest[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(AP_COMMAND_UPDATE_GUEST);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    GuestInfo ui = new GuestInfo();

                    ui.guestId = guestId;

                    ui.nickName = nickName;

                    message.payload = ui;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null guestId returns false without taking the device monitor; the payload is the bare id
     * string.
     */
    public static boolean removeGuest(String deviceId, String guestId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame && null != guestId) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "removeGuest[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(AP_COMMAND_REMOVE_GUEST);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    message.payload = guestId;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same null checks and return codes as addGuest; the payload carries only guestId and the
     * guest password.
     */
    public static int addManager(String deviceId, String nickName, String guestDevicePassword, String guestId) {
        if (null == deviceId) {
            Logger.error(MODULE_ID, "addManager[-], deviceAddress required");

            return 1325;
        }

        if (null == nickName) {
            Logger.error(MODULE_ID, "addManager[-], nickName required");

            return 1325;
        }

        if (null == guestDevicePassword) {
            Logger.error(MODULE_ID, "addManager[-], guestDevicePassword required");

            return 1325;
        }

        if (null == guestId) {
            Logger.error(MODULE_ID, "addManager[-], guestId required");

            return 1325;
        }

        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "addBleManager[-], device is waiting/progressing DFU...");

                        return 1281;
                    }

                    TypedMessage message = new TypedMessage<>(AP_COMMAND_ADD_MANAGER);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    GuestInfo ui = new GuestInfo();

                    ui.guestId = guestId;

                    ui.devicePassword = guestDevicePassword;

                    message.payload = ui;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return 1025;
                }
            }
        }

        return 1280;
    }

    /**
     * Same shape as removeGuest with the remove-manager code; a null guestId returns false.
     */
    public static boolean removeManager(String deviceId, String guestId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame && null != guestId) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "removeManager[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(AP_COMMAND_REMOVE_MANAGER);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    message.payload = guestId;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends CMD_CANCEL_SET directly; like the angle commands it needs only isBleAvailable.
     */
    public static boolean cancelSetSesame(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if (sesame.isBleAvailable()) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "cancelSetSesame[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    sesame.sendCommand(SesameCommand2.CMD_CANCEL_SET.code, null, 0, 0);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts a firmware update from App.zip in the app's external files directory using
     * DfuServiceInitiator. Returns true once the service is started, and false when the device is
     * not registered or the file is absent. All of its work runs while holding the device monitor.
     */
    public final boolean startDfuService(String deviceAddress) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress);

        if (null != sesame) {
            synchronized (sesame) {
                // getExternalFilesDir can return null when external storage is unavailable; string
                // concatenation then yields a path starting with "null", which does not point into
                // external storage.
                final File file = new File(context.getExternalFilesDir(null) + File.separator + "App.zip");
                if (sesame.isBtReady() && file.exists()) {
                    if (DeviceRegistry.instance == null) {
                        DeviceRegistry.instance = new DeviceRegistry();
                    }

                    // While the device is online and the firmware file exists, it is dropped from
                    // the registry before the update starts. Later lookups by id then return null,
                    // so the manager's commands for that id return false.
                    DeviceRegistry.instance.remove(sesame.deviceId);
                }

                // btContext and its device are dereferenced here on every path, including the one
                // where the file is missing.
                Logger.error(MODULE_ID, "startDfuService[+], address: " + sesame.btContext.device.getAddress());

                // Packet receipt notifications are enabled and the bond is not kept after the
                // update; the address and name come from the current BLE device.
                final DfuServiceInitiator starter = new DfuServiceInitiator(sesame.btContext.device.getAddress())
                    .setDeviceName(sesame.btContext.device.getName())
                    .setPacketsReceiptNotificationsEnabled(true)
                    .setKeepBond(false);

                // The existence check is repeated; only this branch starts the service and returns
                // true.
                if (file.exists()) {
                    Logger.error(MODULE_ID, "Sesame fw found, path: " + file.getAbsolutePath());

                    // the scope is taken only once the file is known to be a ZIP
                    starter.setZip(file.getPath()).setScope(DfuServiceInitiator.SCOPE_APPLICATION);

                    // The initiator launches FirmwareService with the settings built above.
                    starter.start(context, FirmwareService.class);

                    return true;
                }

                // Reached only when the file is missing; resets dfuProgress so the progress half
                // of the DFU gate no longer blocks, though a recent dfuRequestTime still does. The
                // nested lock is on the monitor already held, which Java allows.
                synchronized (sesame) {
                    sesame.dfuProgress = 0;
                }
            }
        }

        return false;
    }

    /**
     * Submits the manager message for admins (permission 0 or 1) when the network is available;
     * like the BLE commands it attaches the device's connection, but it makes no DFU or
     * reachability check.
     */
    public final boolean setSesameAutoUnlockEnabled(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            boolean admin = (sesame.getSesameData().getPermission() == 0) || (sesame.getSesameData().getPermission() == 1);

            if (admin && NetUtilities.isNetworkAvailable(context)) {
                TypedMessage message = new TypedMessage<>(C_SET_SESAME_2_MANAGER_CMD);

                message.header = sesame;

                message.connection = sesame.btContext;

                if (CommandDispatcher.instance == null) {
                    CommandDispatcher.instance = new CommandDispatcher();
                }

                CommandDispatcher.instance.submitProcedure(message);

                return true;
            }
        }

        return false;
    }

    /**
     * Stores the context and registers each stored device id with DeviceRegistry so later lookups
     * by id find them; call it before any method that uses context.
     */
    public final void initialize(Context applicationContext) {
        this.context = applicationContext;

        // Ids come from stored data, so devices saved in an earlier session are registered again
        // on each call.
        List<String> ids = SesameData.getSesameDataIdList();

        for (String id : ids) {
            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }

            DeviceRegistry.instance.register(id);
        }
    }

    /**
     * For each auto-unlock device whose point passes the isNear filter, it updates region state.
     * Inside 150 m it clears the out-of-region counter, and after two or more consecutive outside
     * fixes it arms auto-unlock and notifies. Outside it increments the counter, notifying and
     * calling refreshAutoUnlock when the counter reaches exactly 2. Does nothing when auto-unlock
     * is off or location is null.
     */
    public final void onLocationChanged(Location location) {
        if (isAutoUnlockEnabled()) {
            if (null != location) {
                List<SesameData> sesameDataList = SesameData.getAutoUnlockEnabledSesameDataList();

                for (SesameData sesameData : sesameDataList) {
                    // A coarse filter; only devices that pass it get the precise distance test
                    // below.
                    final boolean didEnterRegion = LocationUtils.isNear(sesameData.getAutoUnlockLocationLatitude(), sesameData.getAutoUnlockLocationLongitude());

                    if (!didEnterRegion) {
                        continue;
                    }

                    SesameData sesame = null;

                    final String deviceId = sesameData.getDeviceId();

                    if (instance == null) {
                        instance = new SesameManager();
                    }

                    if (DeviceRegistry.instance == null) {
                        DeviceRegistry.instance = new DeviceRegistry();
                    }

                    // Prefers the live device's data so the changes made below are visible to it;
                    // a missing device falls back to stored data.
                    SesameDataHolder device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

                    if (null != device) {
                        sesame = device.getSesameData();
                    } else {
                        // On this path no registered device shares the object, so only the stored
                        // copy changes.
                        sesame = SesameData.getSesameData(deviceId);
                    }

                    // The point is built from the copy chosen above, which may differ from the
                    // sesameData used in the isNear filter.
                    Location autoLockLocation = new Location("auto-unlock");

                    autoLockLocation.setLatitude(sesame.getAutoUnlockLocationLatitude());

                    autoLockLocation.setLongitude(sesame.getAutoUnlockLocationLongitude());

                    // Accuracy 0 means only the reported fix's accuracy is subtracted below.
                    autoLockLocation.setAccuracy(0.0f);

                    // distance to the auto-unlock point, reduced by both accuracies
                    float distance = location.distanceTo(autoLockLocation) - location.getAccuracy() - autoLockLocation.getAccuracy();

                    // Example: 180 m away with 40 m accuracy gives 140, inside; 200 m with 40 m
                    // gives 160, outside. A very inaccurate fix can make the value negative, which
                    // still counts as inside.
                    if (distance < 150.0F) {
                        // Two or more outside fixes before this inside one count as leaving and
                        // coming back, which alone arms auto-unlock and posts a notification; a
                        // single outside fix followed by an inside one takes the else branch.
                        if (sesame.getOutRegionCombo() >= 2) {
                            if (!sesame.isDidOutAndBackIntoRegion()) {
                                Logger.debug(MODULE_ID, "Out & back region");
                            }

                            sesame.setDidOutAndBackIntoRegion(true);

                            sesame.setOutRegionCombo(0);

                            // Wall-clock time of the return, saved with the other region fields.
                            sesame.setLatestOutAndBackRegionTimestamp(System.currentTimeMillis());

                            sesame.setShouldPerformAutoUnlock(true);

                            // Saved before notifying, so the stored state is already updated when
                            // the notification is built.
                            sesame.save();

                            // The text comes from a string resource formatted with the device
                            // name.
                            String notifyMessage = context.getString(2131689593, sesame.getDeviceName());

                            showAutoUnlockNotification(sesame, notifyMessage);
                        } else {
                            // Inside without a qualifying exit: marks the device as seen in region
                            // and clears the counter, but does not arm auto-unlock.
                            if (!sesame.isDidInRegion()) {
                                Logger.debug(MODULE_ID, "In region");
                            }

                            sesame.setDidInRegion(true);

                            sesame.setOutRegionCombo(0);

                            sesame.save();
                        }

                        // Checked on every inside fix, so an armed device keeps scanning resumed
                        // until notifyAutoUnlock clears the flag.
                        if (sesame.isShouldPerformAutoUnlock()) {
                            if (BleManager.instance == null) {
                                BleManager.instance = new BleManager();
                            }

                            // Starts BLE scanning and resumes CmdEngine's paused work for the
                            // armed device.
                            BleManager.instance.startBleScan();

                            if (CmdEngine.instance == null) {
                                CmdEngine.instance = new CmdEngine();
                            }

                            CmdEngine.instance.resumeAll();
                        }
                    } else {
                        // The log line stops once the counter has passed 2, but the counter itself
                        // keeps growing with each outside fix.
                        if (sesame.getOutRegionCombo() <= 2) {
                            Logger.debug(MODULE_ID, "Out region: " + (sesame.getOutRegionCombo() + 1));
                        }

                        // The counter grows by one per outside fix without an upper bound and is
                        // saved at once.
                        sesame.setOutRegionCombo(sesame.getOutRegionCombo() + 1);

                        sesame.save();

                        // Fires once per exit: only on the fix that moves the counter from 1 to 2,
                        // and only if the device was seen inside before. Example: 0 → 1 → 2
                        // notifies on the second outside fix; the third makes it 3 and stays
                        // silent.
                        if (sesame.getOutRegionCombo() == 2 && sesame.isDidInRegion()) {
                            String notifyMessage = context.getString(2131689596, sesame.getDeviceName());

                            showAutoUnlockNotification(sesame, notifyMessage);
                        }

                        // At that same step, refreshAutoUnlock stops scanning if the app is in the
                        // background and auto-unlock is no longer enabled.
                        if (sesame.getOutRegionCombo() == 2) {
                            if (instance == null) {
                                instance = new SesameManager();
                            }

                            refreshAutoUnlock();
                        }

                    }
                }
            }
        }
    }

    /**
     * Empties four stored tables, then makes two passes over every registered device. The first
     * marks each one not reconnectable and stops its pending tasks. The second disconnects any
     * live or pending GATT link and resets its connection state. The first pass completes for all
     * devices before the second begins; registry entries are left in place.
     */
    public static void shutdown() {
        // The tables of these model classes are emptied before the registry is touched.
        Class[] modelClasses = {SesameData.class, UserData.class, DeviceActionLog.class, SesameNotification.class};

        for (int i = 0; i < modelClasses.length; i++) {
            // Applied to each class in turn; an exception from one stops the remaining clears and
            // both registry loops.
            DeleteQuery.clear(modelClasses[i]);
        }

        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        DeviceRegistry registry = DeviceRegistry.instance;

        for (Map.Entry<String, SesameDataHolder> entry : registry.devices.entrySet()) {
            DeviceState holder = entry.getValue();

            // Cleared before stopPendingTasks on the same holder.
            holder.reconnectable = false;

            holder.stopPendingTasks();
        }

        for (Map.Entry<String, SesameDataHolder> entry : registry.devices.entrySet()) {
            DeviceState holder = entry.getValue();

            try {
                if (holder.btContext != null) {
                    if (BleManager.instance == null) {
                        BleManager.instance = new BleManager();
                    }

                    // Disconnects an existing connection or cancels a pending connection.
                    GattHandles connection = holder.btContext;

                    if (connection.gatt != null) {
                        // Asks the system BluetoothManager for the GATT state; only CONNECTED or
                        // CONNECTING leads to disconnect, and other states leave the handle alone.
                        switch (BleManager.getInstance().bluetoothManager.getConnectionState(connection.device, BluetoothProfile.GATT)) {
                            case BluetoothProfile.STATE_CONNECTED:
                            case BluetoothProfile.STATE_CONNECTING:
                                connection.gatt.disconnect();
                                break;
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            // Runs for every device, whether or not it had a BLE context or the disconnect threw.
            holder.resetConnectionState();
        }
    }

    /**
     * True only when the auto_unlock_enabled preference is on and at least one stored device has
     * auto-unlock enabled. Throws RuntimeException if preferences were never initialized, which
     * onLocationChanged and refreshAutoUnlock also do through this call.
     */
    private static boolean isAutoUnlockEnabled() {
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }

        boolean autoUnlockEnabled = MemberPreference.preferences.getBoolean("auto_unlock_enabled", false);

        if (!autoUnlockEnabled) {
            return false;
        }

        List<SesameData> sesameDataList = SesameData.getAutoUnlockEnabledSesameDataList();

        return !sesameDataList.isEmpty();

    }

    /**
     * Posts the auto-unlock service notification for a device. Its tag is the time recorded in
     * lastNotifyTimes and its id is the hash of the device id, so later notifications with that
     * tag and id replace it.
     */
    public final void showAutoUnlockServiceNotification(SesameData sesameData) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == notificationManager) {
            return;
        }

        // Recorded before the builder so the notify call at the end can read it back as the tag.
        this.lastNotifyTimes.put(sesameData.getDeviceId(), String.valueOf(System.currentTimeMillis()));

        // The channel id is the literal string; an empty vibration pattern requests no vibration.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Auto-Unlock Service Notification")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setAutoCancel(false)
            .setVibrate(new long[0])
            .setContentTitle(sesameData.getDeviceName())
            .setContentText(context.getString(2131689680));

        builder.setColor(Color.GRAY);

        Intent intent = new Intent(context, LaunchingActivity.class);

        // Tapping opens LaunchingActivity in a new task that replaces any existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 and identical intents mean the notifications built in this class share
        // one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(this.lastNotifyTimes.get(sesameData.getDeviceId()), sesameData.getDeviceId().hashCode(), builder.build());
    }

    /**
     * Posts a separate notification with a fresh timestamp tag, so each call adds one instead of
     * replacing the service notification. Sound is off; the pattern {0,100,100,100,100,100} gives
     * three 100 ms pulses 100 ms apart, starting at once.
     */
    private void showAutoUnlockNotification(SesameData sesameData, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == notificationManager) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Auto-Unlock Notification")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setAutoCancel(false)
            .setContentTitle(sesameData.getDeviceName())
            .setContentText(message)
            .setSound((Uri) null)
            .setVibrate(new long[]{0L, 100L, 100L, 100L, 100L, 100L});

        builder.setColor(Color.GRAY);

        Intent intent = new Intent(context, LaunchingActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);

        String timeStamp = String.valueOf(System.currentTimeMillis());

        // Example: two calls a millisecond apart get tags that differ by one and show as two
        // notifications with the same id.
        notificationManager.notify(timeStamp, sesameData.getDeviceId().hashCode(), builder.build());
    }

    /**
     * Uses the service notification's tag and id when lastNotifyTimes has an entry, so it replaces
     * that notification, and plays a sound resource from the app's own package.
     */
    public final void showOpenSesameNotification(SesameData sesameData) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == notificationManager) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Auto-Unlock Open Sesame Notification")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setAutoCancel(false)
            .setContentTitle(sesameData.getDeviceName())
            .setContentText(context.getString(2131689595, sesameData.getDeviceName()))
            .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131623940"))
            .setVibrate(new long[]{0L, 100L, 100L, 100L, 100L, 100L});

        builder.setColor(Color.GRAY);

        Intent intent = new Intent(context, LaunchingActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(this.lastNotifyTimes.get(sesameData.getDeviceId()), sesameData.getDeviceId().hashCode(), builder.build());
    }

    /**
     * Replaces the service notification in the same way, then clears the device's armed flag,
     * saves it and calls refreshAutoUnlock; clearing the flag is what stops onLocationChanged from
     * resuming scanning on each inside fix.
     */
    public final void notifyAutoUnlock(SesameData sesameData) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == notificationManager) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Auto-Unlock Notification")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setAutoCancel(false)
            .setContentTitle(sesameData.getDeviceName())
            .setContentText(context.getString(2131689594, sesameData.getDeviceName()))
            .setSound((Uri) null)
            .setVibrate(new long[]{0L, 100L, 100L, 100L, 100L, 100L});

        builder.setColor(Color.GRAY);

        Intent intent = new Intent(context, LaunchingActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        builder.setContentIntent(pendingIntent);

        // Without an entry in lastNotifyTimes the tag is null, so this posts under the bare id
        // instead of replacing a tagged notification.
        notificationManager.notify(this.lastNotifyTimes.get(sesameData.getDeviceId()), sesameData.getDeviceId().hashCode(), builder.build());

        sesameData.setShouldPerformAutoUnlock(false);

        sesameData.save();

        if (instance == null) {
            instance = new SesameManager();
        }

        refreshAutoUnlock();
    }

    /**
     * Resolves a name for friendId by trying, in order, the user's own record of that friend, a
     * stored profile and a stored vCard description, and falls back to the id itself; a null
     * friendId returns null.
     */
    public static String getDisplayName(String selfId, String friendId) {
        if (null == friendId) {
            return null;
        }

        UserData userData = UserData.getUserData(selfId, friendId);

        if (userData != null) {
            String displayName = userData.getDisplayName();

            // A stored UserData is returned even when its display name is null; the later sources
            // are not consulted.
            return displayName;
        }

        if (null == friendId) {
            return "--";
        }

        ProfileData profileData = ProfileData.getProfileData(friendId);

        if (null != profileData) {
            return profileData.getDisplayName();
        }

        XmppVCard xmppVCard = XmppVCard.getXmppVcard(friendId);

        if (null != xmppVCard) {
            String displayName = xmppVCard.description();

            if (displayName != null) {
                return displayName;
            }
        }

        return friendId;
    }

    /**
     * Like getDisplayName but looks records up by id, skips the vCard step, and returns "--"
     * instead of null for a null friendId.
     */
    public static String getDisplayNameById(String selfId, String friendId) {
        if (friendId == null) {
            return "--";
        }

        UserData userData = UserData.getUserDataById(selfId, friendId);

        if (userData != null) {
            return userData.getDisplayName();
        }

        ProfileData profileData = ProfileData.getProfileDataById(friendId);

        if (profileData != null) {
            return profileData.getDisplayName();
        }

        return friendId;
    }

    /**
     * Detaches each stored device that points at the given gateway: it blanks the gateway id and
     * common name, saves, and pushes the new data into the live device when one is registered.
     */
    public static void clearGatewayId(String gatewayId) {
        List<SesameData> sesameDataList = SesameData.getSesameDataListByGatewayId(gatewayId);

        for (SesameData sesameData : sesameDataList) {
            sesameData.setGatewayId("");

            sesameData.setGatewayCommonName("");

            sesameData.save();

            String deviceAddress = sesameData.getDeviceId();

            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }

            final SesameDataHolder device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceAddress);

            if (null != device) {
                synchronized (device) {
                    // Done under the device's monitor, the same lock the command methods hold
                    // while reading device state.
                    device.updateData(sesameData);
                }
            }
        }
    }

    /**
     * Picks a name by id shape: ids starting with 385610 are read as gateways, ids starting with
     * AA0000 in any letter case are returned unchanged, and all others go to getDisplayName; a
     * null id returns null.
     */
    public static String getDeviceDisplayName(String selfId, String deviceId) {
        if (null == deviceId) {
            return null;
        }

        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }

        // gateway ids start with this prefix
        if (null != deviceId && deviceId.startsWith("385610")) {
            GatewayData gatewayData = GatewayData.getGatewayData(deviceId);

            // Permission -1 returns the raw id instead of the gateway's name.
            if (gatewayData.getPermission() == -1) {
                return deviceId;
            } else {
                return gatewayData.getGatewayName();
            }
        }

        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }

        // toUpperCase makes a lowercase prefix match too, so "aa0000…" and "AA0000…" are treated
        // alike.
        if (null != deviceId && deviceId.toUpperCase().startsWith("AA0000")) {
            return deviceId;
        }

        String displayName = getDisplayName(selfId, deviceId);

        return displayName;

    }

    /**
     * Submits the add message with a freshly generated string as payload under the usual
     * reachability and DFU gates.
     */
    public static boolean addIFTTT(String deviceId) {
        // Generated before the device lookup, so a new value is produced even when the method
        // returns false.
        final String email = AesGcmCipher.generatePassword();

        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "addIFTTT[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(C_ADD_IFTTT_CMD);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    message.payload = email;

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Submits the remove message with a fixed string payload under the same gates as addIFTTT.
     */
    public static boolean removeIFTTT(String deviceId) {
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        final SesameDevice2 sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != sesame) {
            synchronized (sesame) {
                if ((sesame.isBleAvailable() && sesame.isBtReady()) || (sesame.mqttInterface.isAvailable() && sesame.mqttInterface.state == 6)) {
                    final boolean waitForDfu = sesame.dfuRequestTime > 0L && SystemClock.elapsedRealtime() - sesame.dfuRequestTime < 60000L;

                    final boolean inDfu = sesame.dfuProgress > 0;

                    if (waitForDfu || inDfu) {
                        Logger.debug(MODULE_ID, "removeIFTTT[-], device is waiting/progressing DFU...");

                        return false;
                    }

                    TypedMessage message = new TypedMessage<>(C_REMOVE_IFTTT_CMD);

                    message.header = sesame;

                    message.connection = sesame.btContext;

                    message.payload = "ifttt@lockvendor.example";

                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }

                    CommandDispatcher.instance.submitProcedure(message);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stops BLE scanning only when the app is in the background and auto-unlock is no longer
     * enabled; otherwise it only logs. In the background it can throw through isAutoUnlockEnabled
     * if preferences were never initialized.
     */
    public static void refreshAutoUnlock() {
        Logger.logCaller();

        if (!SesameApplication.isAppInForeground()) {
            if (instance == null) {
                instance = new SesameManager();
            }

            if (!isAutoUnlockEnabled()) {
                if (BleManager.instance == null) {
                    BleManager.instance = new BleManager();
                }

                BleManager.instance.stopBleScan();
            }
        }
    }

    /**
     * Uploads one action log. Actions 1 to 5 go to lock history and 7 to 16 to keychain history;
     * any other action, including 6, is dropped silently. Nothing is sent without network or when
     * the device is not registered. The call is tagged 1603 or 1604, and the log object is handed
     * to ApiCallback with it.
     */
    public final void sendDeviceActionLog(DeviceActionLog deviceActionLog) {
        if (!NetUtilities.isNetworkAvailable(context)) {
            return;
        }

        final String deviceId = deviceActionLog.getDeviceId();

        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        SesameDataHolder device = (SesameDevice2) DeviceRegistry.instance.getDevice(deviceId);

        if (null != device) {
            synchronized (device) {
                switch (deviceActionLog.getAction()) {
                    // lock events
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        String deviceUuid = device.getSesameData().getUUID();

                        Map<String, Object> payload = new HashMap<>();

                        Map<String, Object> lock = new HashMap<>();

                        lock.put("event", DeviceActionLog.deviceAction2Event(deviceActionLog.getAction()));

                        // A missing access id, including the literal text "null", is rebuilt from
                        // the actor and device ids, hex-encoded and saved; if that throws, the log
                        // is sent with the access id it already had.
                        if (null == deviceActionLog.getAccessId() || deviceActionLog.getAccessId().isEmpty() || deviceActionLog.getAccessId().equals("null")) {
                            try {
                                if (AppState.Holder.instance == null) {
                                    AppState.Holder.instance = new AppState.Holder();
                                }

                                deviceActionLog.setAccessId(HexUtils.encode(AppState.Holder.getAccessIdBytes(deviceActionLog.getActorId(), deviceActionLog.getDeviceId())));

                                deviceActionLog.save();
                            } catch (Exception ignore) {
                            }
                        }

                        lock.put("access_id", deviceActionLog.getAccessId());

                        lock.put("timestamp", HexUtils.formatTimestamp(deviceActionLog.getTimestamp()));

                        // Actions 1, 3 and 5 report locked as true; 2 and 4 report false.
                        lock.put("locked", ((deviceActionLog.getAction() == 1) || (deviceActionLog.getAction() == 5) || (deviceActionLog.getAction() == 3)));

                        lock.put("successed", deviceActionLog.isSucceed());

                        payload.put("lock", lock);

                        Map<String, Object> metadata = new HashMap<>();

                        // The stored location has the form "lat,long,confidence", and only a value
                        // with exactly three parts is parsed. Example: "1.5,2.5,10" gives lat 1.5,
                        // long 2.5 and confident 10.0. "1.5,2.5" is skipped without logging, and
                        // "a,b,c" logs an error and omits geolocation.
                        String geolocation = deviceActionLog.getLocation();

                        if (null != geolocation && !geolocation.isEmpty()) {
                            String[] arr = geolocation.split(",");

                            if (arr.length == 3) {
                                try {
                                    Map<String, Object> geolocationInMap = new HashMap<>();

                                    geolocationInMap.put("lat", Double.parseDouble(arr[0]));

                                    geolocationInMap.put("long", Double.parseDouble(arr[1]));

                                    geolocationInMap.put("confident", Double.parseDouble(arr[2]));

                                    metadata.put("geolocation", geolocationInMap);
                                } catch (Exception e) {
                                    Logger.error(MODULE_ID, "sendDeviceLockAction geolocation fail: " + geolocation);
                                }
                            }
                        }

                        // Throws when app preferences were never initialized; a missing uuid key
                        // sends an empty mobile_id.
                        if (AppPreference.preferences == null) {
                            throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }

                        String mobileId = AppPreference.preferences.getString("uuid", "");

                        metadata.put("mobile_id", mobileId);

                        metadata.put("entry_point", deviceActionLog.getCommandEntryPoint());

                        metadata.put("rssi", deviceActionLog.getRssi());

                        payload.put("metadata", metadata);

                        if (CredentialsHolder.service == null) {
                            CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
                        }

                        Call<Void> call = CredentialsHolder.service.updateHistory(deviceUuid, "lock", payload);

                        // The call is only enqueued here, so the request completes after the
                        // device monitor has been released.
                        new ApiCallback<>(Void.class, 1603, deviceActionLog).enqueue(call);

                        break;
                    }
                    // keychain events
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16: {
                        String deviceUuid = device.getSesameData().getUUID();

                        Map<String, Object> payload = new HashMap<>();

                        Map<String, Object> keychain = new HashMap<>();

                        keychain.put("event", DeviceActionLog.deviceAction2Event(deviceActionLog.getAction()));

                        // Keychain events carry the remote actor as target and a role derived from
                        // the action, in place of the lock state and access id sent for lock
                        // events.
                        keychain.put("target", deviceActionLog.getRemoteActorId());

                        keychain.put("timestamp", HexUtils.formatTimestamp(deviceActionLog.getTimestamp()));

                        keychain.put("role", DeviceActionLog.deviceAction2Role(deviceActionLog.getAction()));

                        payload.put("keychain", keychain);

                        Map<String, Object> metadata = new HashMap<>();

                        String geolocation = deviceActionLog.getLocation();

                        if (null != geolocation && !geolocation.isEmpty()) {
                            String[] arr = geolocation.split(",");

                            if (arr.length == 3) {
                                try {
                                    Map<String, Object> geolocationInMap = new HashMap<>();

                                    geolocationInMap.put("lat", Double.parseDouble(arr[0]));

                                    geolocationInMap.put("long", Double.parseDouble(arr[1]));

                                    geolocationInMap.put("confident", Double.parseDouble(arr[2]));

                                    metadata.put("geolocation", geolocationInMap);
                                } catch (Exception e) {
                                    Logger.error(MODULE_ID, "sendDeviceLockAction geolocation fail: " + geolocation);
                                }
                            }
                        }

                        if (AppPreference.preferences == null) {
                            throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                        }

                        String mobileId = AppPreference.preferences.getString("uuid", "");

                        metadata.put("mobile_id", mobileId);

                        metadata.put("entry_point", deviceActionLog.getCommandEntryPoint());

                        metadata.put("rssi", deviceActionLog.getRssi());

                        payload.put("metadata", metadata);

                        if (CredentialsHolder.service == null) {
                            CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
                        }

                        Call<Void> call = CredentialsHolder.service.updateHistory(deviceUuid, "keychain", payload);

                        new ApiCallback<>(Void.class, 1604, deviceActionLog).enqueue(call);

                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends a software error report through updateXmpp with tag 1609; a null command error becomes
     * an empty detail. Unlike sendDeviceActionLog, it needs neither a network check nor a
     * registered device.
     */
    public static void sendSoftwareErrorLog(DeviceActionLog deviceActionLog) {
        String message = deviceActionLog.getCommandError() == null ? "" : deviceActionLog.getCommandError();

        Calendar calendar = new GregorianCalendar();

        // The log's millisecond timestamp becomes the Date that HexUtils.formatDate turns into the
        // time field.
        calendar.setTimeInMillis(deviceActionLog.getTimestamp());

        String date = HexUtils.formatDate(calendar.getTime());

        Map payload = new HashMap<>();

        payload.put("type", "dev_status");

        payload.put("device_id", deviceActionLog.getDeviceId());

        payload.put("statustype", "errorlog");

        payload.put("errortype", "sw");

        payload.put("detail", message);

        payload.put("time", date);

        if (CredentialsHolder.service == null) {
            CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
        }

        Call<XmppResponse> call = CredentialsHolder.service.updateXmpp(payload);

        new ApiCallback<>(XmppResponse.class, 1609, deviceActionLog).enqueue(call);
    }

    /**
     * Same as sendSoftwareErrorLog, but errortype is hw, the log's flag is the detail, and the tag
     * is 1608.
     */
    public static void sendHardwareErrorLog(DeviceActionLog deviceActionLog) {
        String message = deviceActionLog.getFlag() == null ? "" : deviceActionLog.getFlag();

        Calendar calendar = new GregorianCalendar();

        calendar.setTimeInMillis(deviceActionLog.getTimestamp());

        String date = HexUtils.formatDate(calendar.getTime());

        Map payload = new HashMap<>();

        payload.put("type", "dev_status");

        payload.put("device_id", deviceActionLog.getDeviceId());

        payload.put("statustype", "errorlog");

        payload.put("errortype", "hw");

        payload.put("detail", message);

        payload.put("time", date);

        if (CredentialsHolder.service == null) {
            CredentialsHolder.service = CredentialsHolder.getRetrofit().create(AccountInterface.class);
        }

        Call<XmppResponse> call = CredentialsHolder.service.updateXmpp(payload);

        new ApiCallback<>(XmppResponse.class, 1608, deviceActionLog).enqueue(call);
    }
}
