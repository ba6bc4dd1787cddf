/*
 * Drives a Bluetooth lock through six steps: bond with it, fetch one stored history record, turn
 * the record into a saved DeviceActionLog, upload that log, ask the lock to remove its history,
 * and read the lock status. onStepStarted sends the request for each step, or marks the step
 * finished at once when there is nothing to do. onStepCompleted matches incoming events by event
 * code, command code and device address, then finishes the step. The record parsed in step 2
 * reaches step 3 only through the deviceActionLog field. onSuccess and onFail both post a
 * ConnectResultEvent with code 1286, and onFail also carries resultCode.
 */
package co.elvotor.sesame.procedure.handler.sesame;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;

import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.model.UserData;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.sesame.BleManager;
import app.sesame.EventBus;
import app.sesame.ConnectResultEvent;
import app.sesame.GattEvent;
import app.sesame.HexUtils;
import app.sesame.HistoryRecord;
import app.sesame.SesameCommand;
import app.sesame.Logger;
import app.sesame.AppState;
import app.sesame.MemberPreference;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.SesameDevice2;
import app.sesame.SesameCommand2;
import app.sesame.SesameManager;
import app.sesame.TypedMessage;

/**
 * Runs the six steps in array order; a step finishes when message.done is set, and message.success
 * decides whether the next step runs or onFail is called. The instance is shared, so resultCode
 * and deviceActionLog carry over between runs.
 */
public class LoadSesameHistoryHandler extends ProcedureHandler {
    /**
     * Each step's position in this array is the currentStepId passed to the callbacks, so
     * reordering it breaks the switch cases in both callbacks and the step names logged by onFail.
     * Each step gets 10 * 1000 as its time budget.
     */
    private final ProcedureStep[] steps = {
            new ProcedureStep("BT_CREATE_BOND", 10 * 1000) ,
            new ProcedureStep("GATT_SEND_CMD_LOAD_HISTORY", 10 * 1000),
            new ProcedureStep("GATT_READ_ILOCK_HISTORY", 10 * 1000),
            new ProcedureStep("HTTP_SEND_SESAME_LOG", 10 * 1000),
            new ProcedureStep("GATT_SEND_CMD_REMOVE_HISTORY", 10 * 1000),
            new ProcedureStep("GATT_READ_ILOCK_STATUS", 10 * 1000)
    };
    /**
     * Error code that onFail reports. Each step sets it when the step starts, and step 0's
     * completion sets it to 1298 again when bonding ends in BOND_NONE.
     */
    private int resultCode;
    /**
     * Written by step 2 and read by step 3. It is cleared when step 2 starts, so step 3 sees only
     * a log saved in the current run.
     */
    private DeviceActionLog deviceActionLog = null;

    private static LoadSesameHistoryHandler instance = null;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private LoadSesameHistoryHandler() {}

    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static LoadSesameHistoryHandler getInstance() {
        if (instance == null)
            instance = new LoadSesameHistoryHandler();
        return instance;
    }

    @Override
    public final ProcedureStep[] getProcedures() {
        // Returns the field's array itself, which the framework uses for step order and step
        // names.
        return steps;
    }

    @Override
    public final void onStepStarted(int currentStepId, ProcedureContext procedureContext) {
        // The context is cast to TypedMessage, so any other ProcedureContext type throws
        // ClassCastException here.
        TypedMessage message = (TypedMessage)procedureContext;
        synchronized (message) {
            // A header that is not ready fails every step at once. This return comes before the
            // switch, so resultCode still holds the value set by the previous step or by an
            // earlier run.
            if (!message.header.isReady()) {
                message.success = false;
                message.done = true;
                return;
            }
        }
        switch (currentStepId) {
            case 0:
                resultCode = 1298;
                synchronized (message) {
                    if (message.header.isBtActive()) {
                        // With BOND_NONE a bond is started, and the step waits for a bond-state
                        // event in onStepCompleted. With BOND_BONDING neither branch runs, so the
                        // step waits for a later event or the timeout.
                        if (message.header.btContext.device.getBondState() == BluetoothDevice.BOND_NONE) {
                            boolean result = false;
                            // An exception from creating BleManager or from createBond is
                            // swallowed and handled like a false result, which fails the step.
                            try {
                                if (BleManager.instance == null)
                                    BleManager.instance = new BleManager();
                                result = BleManager.createBond(message.header.btContext.device);
                            } catch (Exception ignored) {}
                            if (!result) {
                                Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, call bond function fail, complete action.");
                                message.success = false;
                                message.done = true;
                            }
                        } else if (message.header.btContext.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, already bond, complete action.");
                            message.success = true;
                            message.done = true;
                        }
                    } else {
                        // When Bluetooth is not active, bonding is skipped and counted as success.
                        Logger.info(tag, "onExecute[+], SUB_ACTION_BIND_NEW_SESAME_BT_CREATE_BOND, bt not active, complete action.");
                        message.success = true;
                        message.done = true;
                    }
                }
                break;
            case 1:
                resultCode = 1297;
                synchronized (message) {
                    // The load-history command is sent only if the lock bit is set, the lock is
                    // set and the battery level is above zero. Otherwise the step is skipped as a
                    // success.
                    if (message.header.isLockBitSet() && message.header.isLockSet() && message.header.getBatteryLevel() > 0) {
                        message.header.sendCommand(SesameCommand2.CMD_LOAD_HISTORY.code, null, 0, 0);
                    } else {
                        message.success = true;
                        message.done = true;
                    }
                }
                break;
            case 2:
                resultCode = 1297;
                // Cleared before the read so that step 3 cannot upload a log from an earlier run.
                deviceActionLog = null;
                synchronized (message) {
                    // The reply arrives as a code 271 event with command code 515, which
                    // onStepCompleted parses.
                    message.header.sendCommand(SesameCommand.CMD_READ_ILOCK_HISTORY.code, null, 0, 0);
                }
                break;
            case 3:
                resultCode = 1317;
                synchronized (message) {
                    Logger.debug(tag, "handleHttpSendCmdDeviceLog[+], deviceActionLog:" + deviceActionLog);
                    if (deviceActionLog != null) {
                        // Step 2 sets both error flags to false on the log it builds, so a log
                        // from this run takes the sendDeviceActionLog branch.
                        if (deviceActionLog.isShouldUploadAsSWError()) {
                            if (SesameManager.instance == null)
                                SesameManager.instance = new SesameManager();
                            SesameManager.sendSoftwareErrorLog(deviceActionLog);
                        } else if (deviceActionLog.isShouldUploadAsHWError()) {
                            if (SesameManager.instance == null)
                                SesameManager.instance = new SesameManager();
                            SesameManager.sendHardwareErrorLog(deviceActionLog);
                        } else {
                            if (SesameManager.instance == null)
                                SesameManager.instance = new SesameManager();
                            SesameManager.instance.sendDeviceActionLog(deviceActionLog);
                        }
                    } else {
                        // No log means step 2 built none (lock not set, battery at zero, or a
                        // value under 22 bytes). The step fails and onFail reports 1317.
                        message.success = false;
                        message.done = true;
                    }
                }
                break;
            case 4:
                resultCode = 1297;
                synchronized (message) {
                    // Uses the same guard as step 1. If it fails, removal is skipped and the step
                    // counts as a success.
                    if (message.header.isLockBitSet() && message.header.isLockSet() && message.header.getBatteryLevel() > 0) {
                        Logger.debug(tag, "handleGattSendCmdRemoveHistory[+], SUB_ACTION_CONNECT_SESAME_GATT_SEND_CMD_REMOVE_HISTORY.");
                        message.header.sendCommand(SesameCommand2.CMD_REMOVE_HISTORY.code, null, 0, 0);
                    } else {
                        message.success = true;
                        message.done = true;
                    }
                }
                break;
            case 5:
                resultCode = 1297;
                synchronized (message) {
                    // The status read runs on every run that reaches step 5, without a guard.
                    message.header.sendCommand(SesameCommand.CMD_READ_ILOCK_STATUS.code, null, 0, 0);
                }
                break;
        }
    }
    @Override
    public final void onStepCompleted(int currentStepId, ProcedureContext procedureContext, ProcedureEvent procedureEvent) {
        TypedMessage message = (TypedMessage)procedureContext;
        GattEvent gattEvent = null;
        ResultEvent resultEvent = null;
        GattEvent gEv = null;
        // Only event codes 256, 270, 271 and 769 are handled, and every other code returns here. A
        // code 256 event goes to gEv, skips the address filter below and is checked against the
        // device id inside step 0.
        switch (procedureEvent.code) {
            case 256:
                gEv = (GattEvent)procedureEvent;
                break;
            case 270:
            case 271:
                gattEvent = (GattEvent)procedureEvent;
                break;
            case 769:
                resultEvent = (ResultEvent)procedureEvent;
                break;
            default:
                return;
        }
        // GATT events from other devices are ignored. ResultEvents are not filtered by address.
        if (gattEvent != null && !gattEvent.address.contentEquals(message.header.deviceId))
            return;
        switch (currentStepId) {
            case 0:
                if (gEv != null && gEv.code == 256) {
                    Logger.info(tag, "handleBtCreateBondResult[+], bond state: " + gEv.bondState);
                    if (gEv.address.contentEquals(message.header.deviceId)) {
                        synchronized (message) {
                            // Only BOND_BONDED or BOND_NONE ends the step. A BOND_BONDING event
                            // leaves it waiting.
                            if (gEv.bondState == BluetoothDevice.BOND_BONDED) {
                                message.success = true;
                                message.done = true;
                            } else if (gEv.bondState == BluetoothDevice.BOND_NONE) {
                                resultCode = 1298;
                                message.success = false;
                                message.done = true;
                            }
                        }
                    }
                }
                break;
            case 1:
                // Step 1 ends only on a code 270 event for command 294.
                if (gattEvent != null && gattEvent.code == 270 && gattEvent.commandCode == 294) {
                    Logger.debug(tag, "handleGattSendCmdLoadHistoryResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
                    synchronized (message) {
                        // message.success is set only on success; on failure it keeps its earlier
                        // value while done is still set.
                        if (gattEvent.success)
                            message.success = true;
                        message.done = true;
                    }
                }
                break;
            case 2:
                if (gattEvent != null && gattEvent.code == 271 && gattEvent.commandCode == 515) {
                    Logger.debug(tag, "handleGattSendCmdReadIlockHistoryResult[+].");
                    synchronized (message) {
                        // If the read succeeded but the battery level is zero or below, nothing is
                        // parsed, yet the step still succeeds, and step 3 then fails for lack of a
                        // log.
                        if (gattEvent.success && message.header.getBatteryLevel() > 0) {
                            SesameDevice2 sesame = message.header;
                            byte[] value = message.connection.notifyCharacteristic.getValue();
                            // HistoryRecord is built only from values of at least 22 bytes.
                            // Shorter or null values are skipped without failing the step.
                            if (value != null && value.length >= 22) {
                                ByteBuffer.allocate(value.length).put(value);
                                HistoryRecord history = new HistoryRecord(value);
                                // history timestamps are stored in UTC with a two-digit year
                                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                // Calendar months are zero-based, so record month 3 becomes index
                                // 2 (March). A record year of 24 becomes 2024.
                                calendar.set(history.year + 2000, history.month - 1, history.day, history.hour, history.minute, history.second);
                                calendar.set(Calendar.MILLISECOND, 0);
                                if (sesame.isLockSet()) {
                                    // accessId is the hex form of the record's user-id MD5. It is
                                    // compared with the MD5 hex of the fixed strings
                                    // "sesame-manual", "sesame-auto" and "sesame-knock".
                                    String accessId = HexUtils.toHexString(history.userIdMd5);
                                    String actorId = null;
                                    Logger.verbose(tag, "parseHistory[+], history.getCmdOrFlags=" + history.cmdOrFlags);
                                    int actionType;
                                    if (accessId.contentEquals(HexUtils.md5Hex("sesame-manual"))) {
                                        // Bit value 4 of cmdOrFlags picks the action type. For
                                        // example, flags 5 gives 3 and flags 2 gives 4.
                                        actionType = (history.cmdOrFlags & 4) > 0 ? 3 : 4;
                                        if (AppState.Holder.instance == null)
                                            AppState.Holder.instance = new AppState.Holder();
                                        if (MemberPreference.preferences == null)
                                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                        // For the three fixed ids, the actor is the stored
                                        // "user_id" preference, or the empty string if it is
                                        // absent. A RuntimeException is thrown if
                                        // MemberPreference.preferences is not set.
                                        actorId = MemberPreference.preferences.getString("user_id", "");
                                    } else if (accessId.contentEquals(HexUtils.md5Hex("sesame-auto"))) {
                                        actionType = 5;
                                        if (AppState.Holder.instance == null)
                                            AppState.Holder.instance = new AppState.Holder();
                                        if (MemberPreference.preferences == null)
                                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                        actorId = MemberPreference.preferences.getString("user_id", "");
                                    } else if (accessId.contentEquals(HexUtils.md5Hex("sesame-knock"))) {
                                        // cmdOrFlags equal to exactly 1 gives action type 1, and
                                        // any other value gives 2.
                                        actionType = history.cmdOrFlags == 1 ? 1 : 2;
                                        if (AppState.Holder.instance == null)
                                            AppState.Holder.instance = new AppState.Holder();
                                        if (MemberPreference.preferences == null)
                                            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                        actorId = MemberPreference.preferences.getString("user_id", "");
                                    } else {
                                        actionType = history.cmdOrFlags == 1 ? 1 : 2;
                                        try {
                                            if (AppState.Holder.instance == null)
                                                AppState.Holder.instance = new AppState.Holder();
                                            // Any other id is looked up as a UserData by the
                                            // Base64 form of the MD5 bytes, with newlines
                                            // stripped. The user's email becomes the actor. Lookup
                                            // exceptions are swallowed and leave actorId null.
                                            UserData userData = UserData.getUserDataByUserIdMd5(Base64.encodeToString(history.userIdMd5, Base64.DEFAULT).replace("\n", ""));
                                            if (userData != null) {
                                                Logger.trace(tag, userData.toString());
                                                actorId = userData.getEmail();
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                    long timestamp = calendar.getTimeInMillis();
                                    String deviceId = sesame.getSesameData().getDeviceId();
                                    // replace any log already stored for the same device and time
                                    deviceActionLog = DeviceActionLog.getDeviceActionLog(deviceId, timestamp);
                                    if (deviceActionLog != null)
                                        deviceActionLog.delete();
                                    // The field is reassigned to a fresh log, so the deleted one
                                    // is never uploaded. The timestamp is milliseconds since the
                                    // epoch, derived from the UTC calendar above.
                                    deviceActionLog = new DeviceActionLog(actionType);
                                    deviceActionLog.setTimestamp(timestamp);
                                    deviceActionLog.setDeviceId(deviceId);
                                    if (actorId != null)
                                        deviceActionLog.setActorId(actorId);
                                    else
                                        deviceActionLog.setActorId("--");
                                    deviceActionLog.setAccessId(accessId);
                                    DeviceActionLog log = deviceActionLog;
                                    if (SesameManager.instance == null)
                                        SesameManager.instance = new SesameManager();
                                    // The display name is looked up with the raw actorId, which
                                    // may still be null even though "--" was stored.
                                    log.setActorName(SesameManager.getDisplayName(sesame.deviceId, actorId));
                                    if (sesame.location != null)
                                        deviceActionLog.setLocation(sesame.location);
                                    // Both error flags are set to false, which makes step 3 use
                                    // the plain device-action upload.
                                    deviceActionLog.setShouldUpload(true);
                                    deviceActionLog.setShouldUploadAsSWError(false);
                                    deviceActionLog.setShouldUploadAsHWError(false);
                                    deviceActionLog.setSucceed(true);
                                    // The log is saved before step 3 runs, so it stays stored even
                                    // if the upload fails.
                                    deviceActionLog.save();
                                }
                            }
                        }
                        // The step's outcome follows only the read result, whether or not a log
                        // was built.
                        message.success = gattEvent.success;
                        message.done = true;
                    }
                }
                break;
            case 3:
                // Three request codes pass this check, but only 1603 can end the step. A 1603
                // result with success false leaves done unset, so the step ends only by timeout.
                if (resultEvent != null && resultEvent.code == 769 && (resultEvent.requestCode == 1603 ||
                        resultEvent.requestCode == 1608 ||
                        resultEvent.requestCode == 1609)) {
                    if (resultEvent.requestCode == 1603) {
                        synchronized (message) {
                            Logger.debug(tag, "handleHttpSendCmdDeviceLogResult[+], commandSuccess: " + resultEvent.success);
                            if (resultEvent.success) {
                                message.success = true;
                                message.done = true;
                            }
                        }
                    }
                }
                break;
            case 4:
                if (gattEvent != null && gattEvent.code == 270 && gattEvent.commandCode == 295) {
                    Logger.debug(tag, "handleGattSendCmdRemoveHistoryResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
                    synchronized (message) {
                        // Step 4's outcome mirrors the remove command's result.
                        message.success = gattEvent.success;
                        message.done = true;
                    }
                }
                break;
            case 5:
                // Step 5 ends on a code 271 event for command 512. The status value is only
                // logged, and an exception while reading or formatting it fails the step.
                if (gattEvent != null && gattEvent.code == 271 && gattEvent.commandCode == 512) {
                    synchronized (message) {
                        try {
                            Logger.debug(tag, "handleReadCharacteristicIlockStatus[+], value: " + HexUtils.toHexString(message.connection.statusCharacteristic.getValue()));
                            message.success = gattEvent.success;
                        } catch (Exception e) {
                            message.success = false;
                        }
                        message.done = true;
                    }
                }
                break;
        }
    }
    @Override
    public final void onSuccess(ProcedureContext procedureContext) {
        TypedMessage message = (TypedMessage)procedureContext;
        synchronized (message) {
            Logger.debug(tag, "onSuccess[+], EVT_ASYNC_ACTION_LOAD_SESAME_HISTORY_DONE.");
            // On success the event carries this device's id and no errorCode.
            ConnectResultEvent eventMessage = new ConnectResultEvent(1286);
            eventMessage.deviceId = message.header.deviceId;
            eventMessage.success = true;
            EventBus.getInstance().post(eventMessage);
        }
    }

    @Override
    public final void onFail(int currentStepId, ProcedureContext procedureContext) {
        // The step name comes from indexing the steps array with currentStepId.
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_LOAD_SESAME_HISTORY_DONE, step: " + getProcedures()[currentStepId].name);
        TypedMessage message = (TypedMessage)procedureContext;
        ConnectResultEvent eventMessage = new ConnectResultEvent(1286);
        eventMessage.deviceId = message.header.deviceId;
        eventMessage.success = false;
        // Carries the resultCode last set in onStepStarted or in step 0's completion.
        eventMessage.errorCode = resultCode;
        EventBus.getInstance().post(eventMessage);
    }
}
