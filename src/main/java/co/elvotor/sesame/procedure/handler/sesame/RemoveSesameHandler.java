/*
 * Removes a Sesame through the ProcedureHandler callbacks in six ordered steps: revoke guest and
 * manager keys over XMPP, unregister the device over XMPP, clear its users over Bluetooth, unbind
 * it from its gateway over HTTP, then find and clear its slot on the gateway. onStepStarted sends
 * each step's command, and it marks the TypedMessage done at once when a step has nothing to do.
 * onStepCompleted matches incoming events to the running step and sets success and done on that
 * same message. The steps share failureCode, pendingCount, storedPosition and gatewayDevice, so
 * the slot step relies on the list step having run just before it. onSuccess clears local data for
 * the device and onFail reports the failing step; both post a ConnectResultEvent with code 1285.
 */
package co.elvotor.sesame.procedure.handler.sesame;

import app.sesame.BearerInterface;

import co.elvotor.sesame.model.DeviceActionLog;
import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameNotification;
import co.elvotor.sesame.model.UserData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.sesame.XmppEvent;
import app.sesame.AppState;
import app.sesame.ConnectResultEvent;
import app.sesame.GatewayCommand;
import app.sesame.DeviceStateMachine;
import app.sesame.DeviceStateMachineManager;
import app.sesame.GatewayDevice;
import app.sesame.GatewayManager;
import app.sesame.ResultEvent;
import app.sesame.ProtocolMessage;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure.ProcedureContext;
import app.sesame.Procedure.ProcedureEvent;
import app.sesame.Procedure.ProcedureStep;
import app.sesame.ProcedureHandler;
import app.sesame.GattEvent;
import app.sesame.SesameCommand2;
import app.sesame.TypedMessage;
import app.sesame.CommandType;
import app.sesame.XmppSender;
import org.greenrobot.eventbus.EventBus;

/**
 * Singleton handler that removes a Sesame in six ordered steps. Per-run state lives in fields on
 * the one shared instance, and apart from the slot index, which the list step resets, only the
 * constructor gives them their start values, so whatever one run leaves in them is still there for
 * the next.
 */
public class RemoveSesameHandler extends ProcedureHandler {
    /**
     * Set on the first getInstance call and then returned to every later caller, so all callers
     * share one set of per-run fields.
     */
    private static RemoveSesameHandler instance;

    /** Procedure steps */
    private final ProcedureStep[] commands = {
            new ProcedureStep("REVOKE_KEYS", 10000),
            new ProcedureStep("XMPP_SEND_CMD_UNREGISTER_SESAME", 10000),
            new ProcedureStep("GATT_SEND_CMD_CLEAR_USERS"),
            new ProcedureStep("HTTP_UNBIND_SESAME_FROM_GATEWAY"),
            new ProcedureStep("GATT_SEND_WRITE_CMD_GET_SESAME_LIST"),
            new ProcedureStep("GATT_SEND_WRITE_CMD_SET_SESAME_ZERO")
    };

    /** Procedure state */
    private int failureCode;
    /**
     * Number of key revocations still awaited in REVOKE_KEYS. It is set to the user count when the
     * commands go out and lowered by one for each successful result; the step succeeds when it
     * reaches zero.
     */
    private int pendingCount;
    /**
     * Index of this Sesame in the gateway's Sesame list, or -1 when it was not found. The list
     * step resets it to -1 and may set it, and the slot step sends only when it is zero or more.
     */
    private byte storedPosition;
    /**
     * Gateway resolved by the list and slot steps. onStepCompleted reads its deviceId and
     * sesameIds to match gateway results and to filter Bluetooth events by address.
     */
    private GatewayDevice gatewayDevice;

    /** The constructor */
    private RemoveSesameHandler() {
        pendingCount = 0;
        // -1 means no slot found, so a slot step that runs before any list result fails instead of
        // sending.
        storedPosition = -1;
    }

    /** Returns the single instance of this class */
    public static RemoveSesameHandler getInstance() {
        if (instance == null) {
            instance = new RemoveSesameHandler();
        }
        return instance;
    }

    /** Returns an array of ProcedureStep  */
    @Override
    public final ProcedureStep[] getProcedures() {
        return this.commands;
    }

    /** Starts the given procedureStep; (i.e. Send Command) */
    @Override
    public final void onStepStarted(int stepIndex, ProcedureContext context) {

        // The context must be a TypedMessage; any other ProcedureContext makes this cast throw
        // ClassCastException.
        TypedMessage typedMessage = (TypedMessage) context;
        String stepName = "";
        try {
            stepName = this.getProcedures()[stepIndex].name;
        } catch (Exception ignored) {
            // An unknown step index leaves the name empty, so no step runs
        }
        // Each case sends its command and returns. The step then ends later in onStepCompleted,
        // except on the paths that set done here.
        switch (stepName) {
            case "REVOKE_KEYS":
                // Each step first sets failureCode, so onFail reports the code of the
                // step that was running. A result handler may overwrite it with a more specific
                // code.
                failureCode = 1308;
                synchronized (typedMessage) {
                    // Only this device's guest list is read. An empty list ends the step at once
                    // as a success without touching pendingCount, so pendingCount keeps whatever
                    // value an earlier run left.
                    List<UserData> guestUserDataList =
                            UserData.getAllGuestUserDataList(typedMessage.header.getSesameData().getDeviceId());
                    if(!guestUserDataList.isEmpty()) {
                        // One result is awaited per listed user. Example: three users give
                        // pendingCount 3 and three sendCommand calls.
                        pendingCount = guestUserDataList.size();
                        for ( UserData guestUserData : guestUserDataList) {
                            Logger.debug(tag, guestUserData.toString());
                            String guestUserId = guestUserData.getEmail();
                            String message = "";
                            HashMap<String, Object> params = new HashMap<>();
                            // Permission 2 sends a guest-key revocation and permission 1 a
                            // manager-key revocation. For any other value, params and message stay
                            // empty, yet sendCommand below is still called and the user still
                            // counts in pendingCount.
                            if (guestUserData.getPermission() == 2) {
                                params.put("type", CommandType.CMD_REVOKE_GUEST_KEY);
                                params.put("device_id", typedMessage.header.deviceId.toUpperCase());
                                // The holder is created if absent before the preferences are read.
                                // If the preferences are null, the exception aborts the loop after
                                // pendingCount has been set and after earlier users have already
                                // been sent commands.
                                if (AppState.Holder.instance == null) {
                                    AppState.Holder.instance = new AppState.Holder();
                                }
                                if (MemberPreference.preferences == null) {
                                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                }
                                message = "Your guest key \"" + typedMessage.header.getSesameData().getDeviceName() + "\" is revoked by \" from " + MemberPreference.preferences.getString("user_id", "") + ".";
                            } else if (guestUserData.getPermission() == 1) {
                                params.put("type", CommandType.CMD_REVOKE_MANAGER_KEY);
                                params.put("device_id", typedMessage.header.deviceId.toUpperCase());
                                if (AppState.Holder.instance == null) {
                                    AppState.Holder.instance = new AppState.Holder();
                                }
                                if (MemberPreference.preferences == null) {
                                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                }
                                message = "Your manager key \"" + typedMessage.header.getSesameData().getDeviceName() + "\" is revoked by \" from " + MemberPreference.preferences.getString("user_id", "") + ".";
                            }
                            // Each command is addressed to the user's email, with the message
                            // built above.
                            XmppSender.getInstance().sendCommand(params, guestUserId, message);
                        }
                    } else {
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                break;
            case "GATT_SEND_CMD_CLEAR_USERS":
                failureCode = 1297;
                synchronized (typedMessage) {
                    // If no connection to the Sesame is ready, clearing its users is skipped and
                    // the step counts as a success.
                    if (typedMessage.header.isAnyReady()) {
                        typedMessage.header.sendCommand(
                                SesameCommand2.CMD_CLEAR_USERS.code,
                                null,
                                0,
                                0);
                    } else {
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                break;
            case "XMPP_SEND_CMD_UNREGISTER_SESAME":
                failureCode = 1308;
                synchronized (typedMessage) {
                    // This step has no skip path. Within this class it is marked done only by the
                    // matching XMPP result in onStepCompleted.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("type", CommandType.CMD_DEVICE_UNREGISTER);
                    params.put("device_id", typedMessage.header.deviceId.toUpperCase());
                    XmppSender.getInstance().sendCommand(params);
                }
                break;
            case "HTTP_UNBIND_SESAME_FROM_GATEWAY":
                failureCode = 1317;
                synchronized (typedMessage) {
                    // Only a Sesame with its gateway enabled is unbound; any other skips as a
                    // success. The request carries the gateway ID and the upper-case device ID.
                    if (typedMessage.header.getSesameData().enableGateway()) {
                        if (GatewayManager.instance == null) {
                            GatewayManager.instance = new GatewayManager();
                        }
                        GatewayManager.unbindGateway(
                                typedMessage.header.getSesameData().getGatewayId(),
                                typedMessage.header.deviceId.toUpperCase());
                    } else {
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                break;
            case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST":
                failureCode = 1297;
                // Reset before the lookup so that a position left by an earlier run cannot carry
                // into the slot step.
                storedPosition = -1;
                synchronized (typedMessage) {
                    if (typedMessage.header.getSesameData().enableGateway()) {
                        if (GatewayManager.instance == null) {
                            GatewayManager.instance = new GatewayManager();
                        }
                        // Uses the manager's live gateway object first, and falls back to a new
                        // GatewayDevice built from the stored GatewayData for the same ID.
                        gatewayDevice = GatewayManager.instance
                                .getGateway(typedMessage.header.getSesameData().getGatewayId());
                        if (gatewayDevice == null) {
                            gatewayDevice = new GatewayDevice(
                                    GatewayData.getGatewayData(
                                            typedMessage.header.getSesameData().getGatewayId()));
                        }
                        BearerInterface btState = gatewayDevice.getBtInterface();
                        // Bluetooth is used when its bearer is available and in state 6. Otherwise
                        // the MQTT bearer is tested the same way, and when neither passes the step
                        // fails.
                        boolean shouldSendBluetoothRequest =
                                btState.isAvailable() && btState.state == 6;
                        if (shouldSendBluetoothRequest) {
                            // A one-byte payload holding 0; byte order has no effect on a single
                            // byte.
                            byte[] params = ByteBuffer.allocate(1)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .put((byte) 0)
                                    .array();
                            gatewayDevice.sendGattWriteCommand(
                                    GatewayCommand.CMD_GET_SESAME_LIST,
                                    params);
                        } else {
                            BearerInterface apStatus = gatewayDevice.mqttInterface;
                            boolean shouldSendApRequest =
                                    apStatus.isAvailable() && apStatus.state == 6;
                            if (shouldSendApRequest) {
                                // For this step the result handler accepts a ProtocolMessage with
                                // code 1041, port 249 and the gateway's deviceId as its label.
                                gatewayDevice.requestSesames();
                            } else {
                                typedMessage.success = false;
                                typedMessage.done = true;
                            }
                        }
                    } else {
                        // Without a gateway there is no slot to find, so the step succeeds and
                        // storedPosition stays -1. The slot step then also skips, because it
                        // checks the gateway before the position.
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                break;
            case "GATT_SEND_WRITE_CMD_SET_SESAME_ZERO":
                failureCode = 1297;
                synchronized (typedMessage) {
                    if (typedMessage.header.getSesameData().enableGateway()) {
                        if (GatewayManager.instance == null) {
                            GatewayManager.instance = new GatewayManager();
                        }
                        // The gateway is looked up again here rather than taken from the field,
                        // with the same fallback as in the list step.
                        gatewayDevice = GatewayManager.instance
                                .getGateway(typedMessage.header.getSesameData().getGatewayId());
                        if (gatewayDevice == null) {
                            gatewayDevice = new GatewayDevice(
                                    GatewayData.getGatewayData(
                                            typedMessage.header.getSesameData().getGatewayId()));
                        }
                        // A negative position means the list step did not find this Sesame, and
                        // the step fails with code 1297. When a position was found but the gateway
                        // is not ready on either link, the step is skipped as a success.
                        if (storedPosition >= 0) {
                            if (gatewayDevice.isAnyReady() || gatewayDevice.isMqttFullyReady()) {
                                // Example: if the device ID was third in sesameIds, storedPosition
                                // is 2 and slot 2 is sent.
                                gatewayDevice.sendSesameSlot(storedPosition);
                            } else {
                                typedMessage.success = true;
                                typedMessage.done = true;
                            }
                        } else {
                            typedMessage.success = false;
                            typedMessage.done = true;
                        }
                    } else {
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                break;
        }
    }

    /** Completes the given procedureStep; (i.e. Receive Result) */
    @Override
    public final void onStepCompleted(int stepId, ProcedureContext context, ProcedureEvent event) {
        /* type cast */
        TypedMessage typedMessage = (TypedMessage) context;
        // The switch below sets exactly one of these four, chosen by the event code, and each
        // later branch tests only its own variable.
        GattEvent sesameBluetoothEvent = null;
        XmppEvent awsManagerEvent = null;
        ProtocolMessage ioTCommandErrorResultEvent = null;
        ResultEvent httpErrorEvent = null;
        // Codes 270, 526, 1040/1041 and 769 map to the GATT, XMPP, protocol and HTTP result types.
        // Any other event returns before the step is looked at.
        switch (event.code) {
            case 270:
                sesameBluetoothEvent = (GattEvent) event;
                break;
            case 526:
                awsManagerEvent = (XmppEvent) event;
                break;
            case 1040:
            case 1041:
                ioTCommandErrorResultEvent = (ProtocolMessage) event;
                break;
            case 769:
                httpErrorEvent = (ResultEvent) event;
                break;
            default:
                // Ignore all other events
                return;
        }
        //region Validate event information
        if (sesameBluetoothEvent != null && !sesameBluetoothEvent.address.contentEquals(typedMessage.header.deviceId)
                && gatewayDevice != null) {
            // A GATT event from another address is kept only when the gateway has a non-null
            // gateway ID and the address equals the gateway's deviceId. While gatewayDevice is
            // still null the outer test is false, so such events pass through unfiltered.
            if (gatewayDevice.gatewayData != null && gatewayDevice.gatewayData.getGatewayId() != null &&
                    sesameBluetoothEvent.address.contentEquals(gatewayDevice.deviceId)) {
                // Continue if the event object is used by a gateway
            } else {
                return;
            }
        }
        //endregion
        String stepName = "";
        try {
            stepName = this.getProcedures()[stepId].name;
        } catch (Exception ignored) {
            // An unknown step index leaves the name empty, so no step matches
        }
        switch (stepName) {
            case "REVOKE_KEYS":
                // Only results with command ID 1299 or 1301 are counted; other XMPP results during
                // this step are ignored.
                if (awsManagerEvent != null && event.code == 526) {
                    if (awsManagerEvent.commandId == 1299 ||
                            awsManagerEvent.commandId == 1301) {
                        // Handle xmpp send command revoke keys result
                        Logger.info(tag, "handleXmppSendCmdRevokeKeysResult[+], commandSuccess: " + awsManagerEvent.success);
                        synchronized (typedMessage) {
                            if (awsManagerEvent.success) {
                                if (awsManagerEvent.username != null) {
                                    // The revoked user is removed from this device's local user
                                    // list, keyed by the username in the result.
                                    UserData.removeUserData(
                                            typedMessage.header.getSesameData().getDeviceId(),
                                            awsManagerEvent.username);
                                }
                                pendingCount--;
                            } else {
                                // A failed revocation does not lower pendingCount. It leaves code
                                // 1307 and success false for onFail, and does not set done.
                                failureCode =  1307;
                                typedMessage.success = false;
                            }
                            // Example: three users whose commands all succeed bring the count from
                            // 3 through 2 and 1 to 0, and the step ends as a success, overwriting
                            // any earlier false. With one failure the count stops at 1.
                            if (pendingCount == 0) {
                                typedMessage.success = true;
                                typedMessage.done = true;
                            }
                        }
                    }
                }
                break;
            case "GATT_SEND_CMD_CLEAR_USERS":
                // Handle Bluetooth result
                if (sesameBluetoothEvent != null && event.code == 270) {
                    // Command code 307 ends the step as a success whatever the result value is.
                    if (sesameBluetoothEvent.commandCode == 307) {
                        Logger.debug(tag, "handleGattSendCmdClearUsersResult[+], commandSuccess: "
                                + sesameBluetoothEvent.success + ", result: "
                                + sesameBluetoothEvent.result);
                        synchronized (typedMessage) {
                            // Ignore command result code
                            typedMessage.success = true;
                            typedMessage.done = true;
                        }
                    }
                }
                // Handle Cloud result
                if (ioTCommandErrorResultEvent != null && ioTCommandErrorResultEvent.code == 1040) {
                    synchronized (typedMessage) {
                        // On the cloud path the event must have port 307 and carry this Sesame's
                        // device ID in description, compared exactly with equals.
                        if (ioTCommandErrorResultEvent.port == 307 &&
                                ioTCommandErrorResultEvent.description.equals(typedMessage.header.deviceId)) {
                            Logger.debug(tag, "handleGattSendCmdClearUsersResult[+], commandSuccess: "
                                    + ioTCommandErrorResultEvent.secure + ", result: "
                                    + ioTCommandErrorResultEvent.flags);
                            typedMessage.success = true;
                            typedMessage.done = true;
                        }
                    }
                }
                break;
            case "XMPP_SEND_CMD_UNREGISTER_SESAME":
                if (awsManagerEvent != null && event.code == 526) {
                    // done is set in both outcomes; only a failure changes failureCode, to 1307.
                    if (awsManagerEvent.commandId == CommandType.CMD_DEVICE_UNREGISTER.commandId) {
                        // Handle xmpp send command unregister sesame result
                        synchronized (typedMessage) {
                            Logger.info(tag, "handleXmppSendCmdUnregisterDeviceResult[+], commandSuccess: " + awsManagerEvent.success);
                            if (awsManagerEvent.success) {
                                typedMessage.success = true;
                            } else {
                                failureCode = 1307;
                                typedMessage.success = false;
                            }
                            typedMessage.done = true;
                        }
                    }
                }
                break;
            case "HTTP_UNBIND_SESAME_FROM_GATEWAY":
                if (httpErrorEvent != null && httpErrorEvent.code == 769) {
                    // Only responses to request code 1539 complete this step.
                    if (httpErrorEvent.requestCode == 1539) {
                        // Handle http unbind sesame from gateway result
                        synchronized (typedMessage) {
                            if (httpErrorEvent.success && httpErrorEvent.result != null) {
                                typedMessage.success = true;
                                if (GatewayManager.instance == null) {
                                    GatewayManager.instance = new GatewayManager();
                                }
                                // After a successful unbind, the local gateway record drops this
                                // Sesame, using the device ID as stored rather than upper-cased.
                                GatewayManager.removeSesameFromGateway(
                                        typedMessage.header.getSesameData().getGatewayId(),
                                        typedMessage.header.deviceId);
                            } else {
                                // The event's error code replaces the step's 1317, so onFail
                                // reports the code carried by the HTTP result.
                                failureCode = httpErrorEvent.errorCode;
                                typedMessage.success = false;
                            }
                            typedMessage.done = true;
                        }
                    }
                }
                break;
            case "GATT_SEND_WRITE_CMD_GET_SESAME_LIST":
                // Handle Gateway Bluetooth command
                if (sesameBluetoothEvent != null && sesameBluetoothEvent.commandCode == 775) {
                    // handleGattSendWriteCmdGetSesameListResult result event.
                    Logger.debug(tag, "handleGattSendCmdGetSesameListResult[+], commandSuccess: " +
                            sesameBluetoothEvent.success + ", result: " + sesameBluetoothEvent.result);
                    synchronized (typedMessage) {
                        if (sesameBluetoothEvent.success) {
                            // The position is taken only when the command succeeded and the device
                            // ID is in sesameIds, with a null list treated as empty. The step
                            // still succeeds when the Sesame is absent or the command failed, and
                            // storedPosition then stays -1, so the slot step fails.
                            if ((gatewayDevice.sesameIds == null ? new ArrayList<>() : gatewayDevice.sesameIds).contains(typedMessage.header.deviceId)) {
                                // The int index is cast to byte, so indexes above 127 wrap to
                                // negative values. For example, 130 becomes -126, which the slot
                                // step treats as not found.
                                storedPosition = (byte) (gatewayDevice.sesameIds == null ? new ArrayList<>() : gatewayDevice.sesameIds).indexOf(typedMessage.header.deviceId);
                                Logger.debug(tag, "handleGattSendWriteCmdGetSesameListResult[+], sesameStoredPosition: " + storedPosition);
                            }
                        }
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                // Handle IoT command
                if (ioTCommandErrorResultEvent != null && ioTCommandErrorResultEvent.code == 1041) {
                    // The MQTT list result must have port 249 and the gateway's deviceId as its
                    // label. Its secure flag takes the place of the Bluetooth success flag.
                    if (ioTCommandErrorResultEvent.port == 249 &&
                            ioTCommandErrorResultEvent.label.equals(gatewayDevice.deviceId)) {
                        // handleGattSendWriteCmdGetSesameListResult result event.
                        Logger.debug(tag, "handleGattSendCmdGetSesameListResult[+], commandSuccess: " +
                                ioTCommandErrorResultEvent.secure + ", result: " + ioTCommandErrorResultEvent.flags);
                        synchronized (typedMessage) {
                            if (ioTCommandErrorResultEvent.secure) {
                                if ((gatewayDevice.sesameIds == null ? new ArrayList<>() : gatewayDevice.sesameIds).contains(typedMessage.header.deviceId)) {
                                    storedPosition = (byte) (gatewayDevice.sesameIds == null ? new ArrayList<>() : gatewayDevice.sesameIds).indexOf(typedMessage.header.deviceId);
                                    Logger.debug(tag, "handleGattSendWriteCmdGetSesameListResult[+], sesameStoredPosition: " + storedPosition);
                                }
                            }
                            typedMessage.success = true;
                            typedMessage.done = true;
                        }
                    }
                }
                break;
            case "GATT_SEND_WRITE_CMD_SET_SESAME_ZERO":
                // Handle Gateway Bluetooth command
                if (sesameBluetoothEvent != null && sesameBluetoothEvent.commandCode == 774) {
                    // handleGattSendCmdSetSesameZeroResult event.
                    Logger.debug(tag, "handleGattSendCmdSetSesameZeroResult[+], commandSuccess: " +
                            sesameBluetoothEvent.success + ", result: " + sesameBluetoothEvent.result);
                    // Command code 774 ends the slot step as a success whatever result is
                    // reported.
                    synchronized (typedMessage) {
                        typedMessage.success = true;
                        typedMessage.done = true;
                    }
                }
                // Handle IoT command
                if (ioTCommandErrorResultEvent != null && ioTCommandErrorResultEvent.code == 1041) {
                    // The MQTT reply to the slot command is matched on port 248 and the gateway's
                    // deviceId. It too ends the step as a success whatever secure and flags hold.
                    if (ioTCommandErrorResultEvent.port == 248 &&
                            ioTCommandErrorResultEvent.label.equals(gatewayDevice.deviceId)) {
                        // handleGattSendCmdSetSesameZeroResult event.
                        Logger.debug(tag, "handleGattSendCmdSetSesameZeroResult[+], commandSuccess: " +
                                ioTCommandErrorResultEvent.secure + ", result: " + ioTCommandErrorResultEvent.flags);
                        synchronized (typedMessage) {
                            typedMessage.success = true;
                            typedMessage.done = true;
                        }
                    }
                }
                break;
        }

    }

    /** override onSuccess */
    @Override
    public final void onSuccess(ProcedureContext context) {
        Logger.debug(tag, "onSuccess[+], EVT_ASYNC_ACTION_REMOVE_OWNED_SESAME_DONE.");

        TypedMessage typedMessage = (TypedMessage) context;
        // Permission -1 is saved on the Sesame record before any of the other cleanups.
        typedMessage.header.getSesameData().setPermission(-1);
        typedMessage.header.getSesameData().save();

        /** Delete sync sesame log */
        DeviceActionLog.clearDeviceActionLog(typedMessage.header.deviceId.toUpperCase());

        /** Delete Notification */
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        // Missing preferences throw here, after the permission and action log have been cleared
        // but before the notification removal, state machine reset and reload.
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        SesameNotification.removeSesameNotification(
                MemberPreference.preferences.getString("user_id", ""),
                typedMessage.header.deviceId);

        /** Reset Device State Machine */
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }
        DeviceStateMachineManager stateMachineManager = DeviceStateMachineManager.instance;
        String deviceId = typedMessage.header.deviceId;
        // The manager's map stays locked while the machine is stopped, released and removed, so
        // other code that takes the same lock never sees a stopped machine still in the map. Keys
        // are lower-case device IDs.
        synchronized (stateMachineManager.stateMachines) {
            DeviceStateMachine stateMachine = stateMachineManager.getStateMachine(deviceId.toLowerCase());
            if (stateMachine != null) {
                stateMachine.stop();
                stateMachine.release();
            }
            // The entry is removed even when no machine was found for the device.
            stateMachineManager.stateMachines.remove(deviceId.toLowerCase());
        }

        /** Reload Member Device data */
        typedMessage.header.reloadData();
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        AppState.Holder.instance.fetchKeychain();
        ConnectResultEvent connectResultEvent =
                new ConnectResultEvent(1285);
        connectResultEvent.success = true;
        connectResultEvent.deviceId = typedMessage.header.deviceId;
        // Listeners receive code 1285 with success true and the device ID; onFail posts the same
        // code with success false.
        EventBus.getDefault().post(connectResultEvent);
    }

    /** Reports the failed procedure with the failing step and its failure code */
    @Override
    public final void onFail(int stepId, ProcedureContext context) {
        // stepId is indexed here without a guard, so it must be a valid step; an out-of-range
        // value throws before the event is posted.
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_REMOVE_OWNED_SESAME_DONE, step: "
                + getProcedures()[stepId].name);

        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        AppState.Holder.instance.fetchKeychain();
        ConnectResultEvent connectResultEvent =
                new ConnectResultEvent(1285);
        connectResultEvent.success = false;
        connectResultEvent.step = stepId;
        // failureCode is the code set by the failing step when it started, or the one a result
        // handler wrote over it. It is not reset between runs, but each step sets it again when it
        // starts.
        connectResultEvent.errorCode = failureCode;
        EventBus.getDefault().post(connectResultEvent);
    }
}
