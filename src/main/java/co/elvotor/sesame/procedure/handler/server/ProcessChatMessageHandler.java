/*
 * Processes one queued XMPP chat message per run of a single-step procedure. onStepStarted peeks
 * at the head of XmppSender's pendingMessages queue and applies a guest or manager key dispatch or
 * revoke to the device's SesameData. It then marks the TypedMessage done. The chosen event id,
 * device fields and SesameData are kept in singleton fields, so onSuccess can save the data,
 * register the device and post a ConnectResultEvent, and onFail can post a failed one.
 * onStepCompleted handles XMPP event 526: on success it drops the handled message if it is still
 * at the head, and starts another run while messages remain queued. Every access to the shared
 * queue here is made while holding that queue's lock.
 */
package co.elvotor.sesame.procedure.handler.server;

import co.elvotor.sesame.model.SesameData;
import co.elvotor.sesame.model.SesameNotification;

import java.util.HashMap;
import java.util.NoSuchElementException;

import app.sesame.AppState;
import app.sesame.CommandDispatcher;
import app.sesame.CommandType;
import app.sesame.ConnectResultEvent;
import app.sesame.SesameManager;
import app.sesame.DeviceRegistry;
import app.sesame.EventBus;
import app.sesame.Logger;
import app.sesame.MemberPreference;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.TypedMessage;
import app.sesame.XmppEvent;
import app.sesame.XmppSender;

import org.json.JSONObject;

/**
 * A single shared handler, created lazily on the first getInstance call, so all of its fields
 * carry over from one run to the next.
 */
public class ProcessChatMessageHandler extends ProcedureHandler {
    private static ProcessChatMessageHandler instance;

    private ProcessChatMessageHandler(){ }

    public static ProcessChatMessageHandler getInstance(){
        if (instance == null){
            instance = new ProcessChatMessageHandler();
        }
        return instance;
    }

    /**
     * Set to 1291 when the step starts and to 1307 when the XMPP event reports failure. onFail
     * posts it as the error code.
     */
    private int failCode;

    /**
     * These are overwritten on every run and read again by onSuccess or onFail. Two
     * messages handled at once would report each other's values.
     */
    private String commandType, deviceId, deviceName; //for event reporting
    /**
     * Stays 0 until a branch of onStepStarted picks a code. While it is 0, onSuccess and onFail
     * post nothing.
     */
    private int eventId; //for event reporting
    /**
     * The device record changed by the latest dispatch or revoke. onSuccess saves it only when it
     * is non-null.
     */
    private SesameData sesameData = null;
    /**
     * The queue head seen when the step started. onStepCompleted compares it by reference, not by
     * content.
     */
    private JSONObject handledMessage = null;

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }
    /**
     * The step name is the string that the switch statements in onStepStarted, onStepCompleted and
     * onFail match on.
     */
    final private Procedure.ProcedureStep steps[] = new Procedure.ProcedureStep[] {
            new Procedure.ProcedureStep("PROCESS_CHAT_MESSAGE", 10000),

    };


    @Override
    public final void onStepStarted(int procedureStep, Procedure.ProcedureContext procedureContext) {
        TypedMessage msg = (TypedMessage) procedureContext;
        String procedureName = "";
        // An out-of-range step index leaves the name empty, so the switch falls to default and
        // does nothing.
        try {procedureName = getProcedures()[procedureStep].name; } catch (Exception e){};
        switch(procedureName) {
            case "PROCESS_CHAT_MESSAGE":
                failCode = 1291;

                synchronized (msg) {

                    JSONObject message = null;
                    // peek leaves the message in the queue. Each command branch removes it itself
                    // once the message is applied.
                    synchronized (XmppSender.getInstance().pendingMessages) {
                        if (XmppSender.getInstance().pendingMessages.size() > 0) {
                            message = XmppSender.getInstance().pendingMessages.peek();
                        }
                    }
                    handledMessage = message;

                    // When the queue is empty, no field is updated and msg.done is left unchanged.
                    if (message != null) {
                        Logger.info(tag, "handleChatMessage[+], message:" + message.toString());

                        commandType = message.optString("type", null);
                        // A message with no "type", or with a type that matches none of the four
                        // commands, also leaves msg and the fields untouched.
                        if (commandType != null) {
                            if (commandType.contentEquals(CommandType.CMD_DISPATCH_GUEST_KEY.commandName)) {
                                HashMap<String, String> paramList = new HashMap<>();

                                deviceId = message.optString("device_id", null);
                                deviceName = message.optString("name", null);
                                String password = message.optString("password", null);
                                String period = message.optString("period", null);
                                String user_id = message.optString("owner", null);

                                // a revoked key is stored with permission -1
                                SesameData sesameData = SesameData.getSesameData(deviceId);
                                // Example: a device revoked earlier (permission -1) gets event
                                // 1310 as a new guest key. Any other stored permission gets 1321.
                                boolean isNewIncomingDevice = sesameData.getPermission() == -1;
                                // Permission 2 marks a guest key, whereas the manager dispatch
                                // below stores 1.
                                sesameData.setPermission(2);
                                // A missing or empty owner or password keeps the stored value. A
                                // present but empty name still overwrites the name.
                                if (user_id != null && !user_id.isEmpty()) {
                                    sesameData.setOwnerId(user_id);
                                }
                                if (password != null && !password.isEmpty()) {
                                    sesameData.setDevicePassword(password);
                                }
                                if (deviceName != null) {
                                    sesameData.setDeviceName(deviceName);
                                }
                                sesameData.setDeviceType("sesame_1");
                                if (period != null) {
                                    sesameData.setPeriod(period);
                                }
                                // Guest keys always clear the gateway id and set the common name
                                // to "--". Manager keys replace these only when the message
                                // carries them.
                                sesameData.setGatewayId("");
                                sesameData.setGatewayCommonName("--");
                                this.sesameData = sesameData;

                                synchronized (XmppSender.getInstance().pendingMessages) {
                                    // poll returns null on an empty queue rather than throwing, so
                                    // no size check is needed here.
                                    XmppSender.getInstance().pendingMessages.poll();
                                }
                                // Both outcomes succeed; only the reported event id differs.
                                if (isNewIncomingDevice) {
                                    eventId = 1310;
                                    msg.done = true;
                                    msg.success = true;
                                } else {
                                    eventId = 1321;
                                    msg.done = true;
                                    msg.success = true;
                                }
                            } else if (commandType.contentEquals(CommandType.CMD_REVOKE_GUEST_KEY.commandName)) {
                                eventId = 1312;
                                deviceId = message.optString("device_id", null);
                                deviceName = message.optString("name", null);

                                // The permission is set to -1 in memory only; it is persisted when
                                // onSuccess calls save.
                                this.sesameData = SesameData.getSesameData(deviceId);
                                this.sesameData.setPermission(-1);
                                if (AppState.Holder.instance == null) {
                                    AppState.Holder.instance = new AppState.Holder();
                                }
                                if (MemberPreference.preferences == null) {
                                    // Thrown after the permission has been set to -1 in memory but
                                    // before msg.done is set, so the revoke stops part-way.
                                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                }
                                // Removes the stored notification for the current user and this
                                // device. The user id falls back to "" when none is stored.
                                SesameNotification.removeSesameNotification(MemberPreference.preferences.getString("user_id", ""), deviceId);
                                // The revoke pops the message itself; a later successful XMPP
                                // event then leaves the next pending message in place.
                                synchronized (XmppSender.getInstance().pendingMessages) {
                                    // remove() throws on an empty queue, so the size is checked
                                    // first.
                                    if (XmppSender.getInstance().pendingMessages.size() > 0) {
                                        XmppSender.getInstance().pendingMessages.remove();
                                    }
                                }

                                msg.done = true;
                                msg.success = true;
                            } else if (commandType.contentEquals(CommandType.CMD_DISPATCH_MANAGER_KEY.commandName)) {

                                HashMap<String, String> paramList = new HashMap<>();

                                deviceId = message.optString("device_id", null);
                                deviceName = message.optString("name", null);
                                String password = message.optString("password", null);
                                String period = message.optString("period", null);
                                String user_id = message.optString("owner", null);
                                String gatewayId=message.optString("gateway_id",null);
                                String gatewayCommonName=message.optString("common_name",null);

                                // A missing "notification" field yields false, so such a message
                                // turns notifications off for the device.
                                boolean notification=message.optBoolean("notification",false);

                                // a revoked key is stored with permission -1
                                SesameData sesameData = SesameData.getSesameData(deviceId);
                                // Example: a previously revoked device (permission -1) reports
                                // 1311. Otherwise the manager key is an update and reports 1320.
                                boolean isNewIncomingDevice = sesameData.getPermission() == -1;
                                sesameData.setPermission(1);
                                if (user_id != null && !user_id.isEmpty()) {
                                    sesameData.setOwnerId(user_id);
                                }
                                if (password != null && !password.isEmpty()) {
                                    sesameData.setDevicePassword(password);
                                }
                                if (deviceName != null) {
                                    sesameData.setDeviceName(deviceName);
                                }
                                if (period != null) {
                                    sesameData.setPeriod(period);
                                }
                                if (password != null && !password.isEmpty()) {
                                    sesameData.setDevicePassword(password);
                                }
                                if (deviceName != null) {
                                    sesameData.setDeviceName(deviceName);
                                }
                                sesameData.setDeviceType("sesame_1");
                                // Gateway values are replaced only when present, so an existing
                                // gateway link survives a message without them.
                                if(gatewayId!=null){
                                    sesameData.setGatewayId(gatewayId);
                                }
                                if(gatewayCommonName!=null)
                                    sesameData.setGatewayCommonName(gatewayCommonName);
                                sesameData.setNotification(notification);
                                this.sesameData = sesameData;
                                synchronized (XmppSender.getInstance().pendingMessages) {
                                    XmppSender.getInstance().pendingMessages.poll();
                                }
                                if (isNewIncomingDevice) {
                                    eventId = 1311;
                                    msg.done = true;
                                    msg.success = true;
                                } else {
                                    eventId = 1320;
                                    msg.done = true;
                                    msg.success = true;
                                }
                            } else if (commandType.contentEquals(CommandType.CMD_REVOKE_MANAGER_KEY.commandName)) {
                                // Same flow as the guest revoke above, reported with event 1313
                                // instead of 1312.
                                eventId = 1313;
                                deviceId = message.optString("device_id", null);
                                deviceName = message.optString("name", null);

                                this.sesameData = SesameData.getSesameData(deviceId);
                                this.sesameData.setPermission(-1);
                                if (AppState.Holder.instance == null) {
                                    AppState.Holder.instance = new AppState.Holder();
                                }
                                if (MemberPreference.preferences == null) {
                                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                                }
                                SesameNotification.removeSesameNotification(MemberPreference.preferences.getString("user_id", ""), deviceId);
                                synchronized (XmppSender.getInstance().pendingMessages) {
                                    if (XmppSender.getInstance().pendingMessages.size() > 0) {
                                        XmppSender.getInstance().pendingMessages.remove();
                                    }
                                }

                                msg.done = true;
                                msg.success = true;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public final void onStepCompleted(int procedureStep, Procedure.ProcedureContext procedureContext, Procedure.ProcedureEvent event) {
        TypedMessage msg = (TypedMessage) procedureContext;

        // Only event code 526 is handled; any other event leaves msg unchanged.
        switch (event.code) {
            case 526: {
                XmppEvent xmppEvent = (XmppEvent) event;
                String procedureName = "";
                try {procedureName = getProcedures()[procedureStep].name; } catch (Exception e){};
                switch(procedureName) {
                    case "PROCESS_CHAT_MESSAGE":
                        // Always true once event.code is 526; the inner check repeats the outer
                        // case.
                        if (xmppEvent.code == 526) {
                            Logger.info(tag, "handleXmppSendCmdSaveKey[+], commandSuccess:" + xmppEvent.success);
                            synchronized (msg) {
                                // Success is recorded before the queue is touched. The queue work
                                // runs under the queue lock nested inside the msg lock.
                                if (xmppEvent.success) {
                                    msg.success = true;

                                    Logger.info(tag, "handleXmppSendCmdSaveKey[+], mSesameData:" + (sesameData == null ? "null" : sesameData.toString()));

                                    synchronized (XmppSender.getInstance().pendingMessages) {
                                        // The handled message may already have been removed by its
                                        // branch, so it is removed only while still at the head.
                                        try {
                                            if (XmppSender.getInstance().pendingMessages.peek() == handledMessage) {
                                                XmppSender.getInstance().pendingMessages.remove();
                                            }
                                        } catch (NoSuchElementException e) {
                                        }

                                        // queue another round while chat messages are still pending
                                        if (XmppSender.getInstance().pendingMessages.size() > 0) {
                                            // A fresh procedure is submitted so the next queued
                                            // message gets its own run of this handler. The
                                            // dispatcher is created if it does not exist yet.
                                            TypedMessage typedMsg = new TypedMessage<>(24);
                                            if (CommandDispatcher.instance == null) {
                                                CommandDispatcher.instance = new CommandDispatcher();
                                            }
                                            CommandDispatcher.instance.submitProcedure(typedMsg);
                                        }
                                    }
                                } else {
                                    // An XMPP failure overrides the start-of-step code of 1291, so
                                    // onFail reports 1307.
                                    failCode = 1307;

                                    msg.success = false;
                                }

                                // Set in both outcomes, which ends the step either way.
                                msg.done = true;
                            }
                        }
                        break;
                }
                break;
            }
            default:
                // unexpected command event!
                break;
        }
    }

    @Override
    public final void onSuccess(Procedure.ProcedureContext procedureContext) {
        // Prevents saving, registering or posting before any message has been classified.
        if(eventId==0){
            return;
        }

        // Saving here persists the permission change made in onStepStarted, including the -1 set
        // by a revoke. The device id is then registered.
        if (sesameData!=null){

            sesameData.save();
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }
            DeviceRegistry.instance.register(deviceId);
        }

        //create and post the result event
        ConnectResultEvent resultEvent = new ConnectResultEvent(eventId);
        resultEvent.success = true;
        resultEvent.commandType = commandType;
        resultEvent.deviceId = deviceId;
        resultEvent.deviceName = deviceName;

        EventBus.getInstance().post(resultEvent);

    }

    @Override
    public final void onFail(int procedureStep, Procedure.ProcedureContext procedureContext) {
        // Unlike onStepStarted, this lookup is not guarded, so an out-of-range step index throws
        // here.
        String procedureName = getProcedures()[procedureStep].name;
        Logger.info(tag, "onFail[+], EVT_ASYNC_ACTION_HANDLE_CHAT_MESSAGE_DONE, step: " + procedureName);

        // Same guard as onSuccess; a message that was never classified posts nothing.
        if(eventId==0){
            return;
        }

        //create and post the result event
        ConnectResultEvent resultEvent = new ConnectResultEvent(eventId);
        resultEvent.success = false;
        resultEvent.step = procedureStep;
        resultEvent.errorCode = failCode;
        EventBus.getInstance().post(resultEvent);
    }
}
