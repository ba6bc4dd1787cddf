/*
 * Sends one command to a device over MQTT through a gateway and turns the gateway's replies into a
 * success and complete outcome. A constructor picks the command type, copies the request's code
 * and name, and builds the publish topic; each constructor except the terminate one also registers
 * a random request id against the gateway name in the shared MqttManager map. execute publishes
 * the packet under the object's lock. Replies then arrive through onUpdate as 1042 events, which
 * set success and complete from the reply opcode and the command type. onComplete then updates the
 * cached device state for write commands and posts a 1040 event carrying the outcome.
 */
package app.sesame;

import java.util.Locale;
import java.util.Random;

public final class SesameMqttCommand extends TaskHolder.CommandTask {
    /**
     * Key slot passed to analytics and to the device action log when a 257 or 258 write finishes;
     * no constructor sets it, so the caller must set it before completion.
     */
    public int keyIndex;
    /**
     * Read from the device's stored data at construction, and the value each constructor registers
     * against its request id.
     */
    public final String gatewayCommonName;
    /**
     * Written to the device action log only after a 257 or 258 write succeeds.
     */
    public int userId;
    private String topic;
    /**
     * Its code selects the packet shape in doExecute (0, 245, 246 or any other) and the reply
     * rules in onUpdate and onComplete.
     */
    private SesameCommand commandType;
    /**
     * Set only by the read constructor; doExecute reads its code when the command type is 245.
     */
    private SesameCommand readRequest;
    /**
     * Set only by the write constructor; doExecute reads its code when the command type is 246.
     */
    private SesameCommand2 writeRequest;
    /**
     * Status code parsed from a 246 reply with characteristic 27; it stays 0 otherwise, and since
     * onComplete treats only 1 as success, an unparsed write counts as failed there.
     */
    private byte commandResult;
    /**
     * Built in doExecute from the command name, topic and packet hex, then reused in onComplete's
     * log and in the 1040 event.
     */
    private String commandLog;
    private final SesameDevice2 device;
    private String logTag = "[SesameMqttCmdCtx]";
    private byte[] commandData = null;
    /**
     * Payload of the latest 1042 event, taken before any label check and forwarded unchanged in
     * the 1040 event.
     */
    private byte[] mqttPayload;
    /**
     * Read only by onComplete for write code 298, where its low eight bits become the auto-lock
     * period.
     */
    public byte resultCode;
    /**
     * Decoder of the latest prefixed reply that had both payload and decoder; its opcode, accepted
     * flag, error code and characteristic drive onUpdate.
     */
    private Procedure.Decoder response;
    /**
     * When set, the device's links are dropped after the 1040 event is posted.
     */
    public boolean shouldNotify;

    /**
     * Every public constructor goes through here, so device and gatewayCommonName are always set;
     * 8 and the given int go to the base task together with the text from describeTask.
     */
    private SesameMqttCommand(final int i, final SesameDevice2 sesame) {
        super(8, i, SesameMqttCommand.describeTask(sesame));
        this.device = sesame;
        this.gatewayCommonName = sesame.getSesameData().getGatewayCommonName();
    }

    public SesameMqttCommand(final SesameDevice2 sesame, final SesameCommand2 writeRequest, final byte[] commandData) {
        // The write, read and terminate constructors pass 7500 here; only the generic constructor
        // takes the value from its caller.
        this((int) 7500, sesame);
        this.commandType = SesameCommand.CMD_WRITE_CHARA;
        this.writeRequest = writeRequest;
        this.commandData = commandData;
        // Random six-digit request id, registered with the gateway name and used in the topic
        final String format = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        MqttManager.getInstance().gatewayPkiByTopic.put(format, this.gatewayCommonName);
        // Example: an id of 4271 formats as "004271", and a device id "ab12" gives the topic
        // gw/v2/<clientId>/to-ssm/AB12/004271/cmd.
        this.topic = "gw/v2/" + MqttManager.getInstance().clientId + "/to-ssm/" + sesame.deviceId.toUpperCase() + "/" + format + "/cmd";
        // code and commandName come from the write request, not from commandType, so onUpdate and
        // onComplete switch on the specific write code such as 257 or 298.
        this.code = writeRequest.code;
        this.commandName = writeRequest.commandName;
    }

    public SesameMqttCommand(final SesameDevice2 sesame, final SesameCommand readRequest) {
        this((int) 7500, sesame);
        this.commandType = SesameCommand.CMD_READ_CHARA;
        this.readRequest = readRequest;
        // Same id, map entry and topic scheme as the write constructor.
        final String format = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        MqttManager.getInstance().gatewayPkiByTopic.put(format, this.gatewayCommonName);
        this.topic = "gw/v2/" + MqttManager.getInstance().clientId + "/to-ssm/" + sesame.deviceId.toUpperCase() + "/" + format + "/cmd";
        // As with writes, code comes from the read request, which onUpdate matches against the
        // reply characteristic for command type 245.
        this.code = readRequest.code;
        this.commandName = readRequest.commandName;
    }

    /**
     * Generic form: the caller supplies the base value and the command type, and code and
     * commandName come from that command type itself, so neither readRequest nor writeRequest is
     * set.
     */
    public SesameMqttCommand(final int n, final SesameDevice2 sesame, final SesameCommand commandType, final byte[] commandData) {
        this(n, sesame);
        this.commandType = commandType;
        this.commandData = commandData;
        final String format = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        MqttManager.getInstance().gatewayPkiByTopic.put(format, this.gatewayCommonName);
        this.topic = "gw/v2/" + MqttManager.getInstance().clientId + "/to-ssm/" + sesame.deviceId.toUpperCase() + "/" + format + "/cmd";
        this.code = commandType.code;
        this.commandName = commandType.commandName;
    }

    public SesameMqttCommand(final SesameDevice2 sesame) {
        this((int) 7500, sesame);
        this.commandType = SesameCommand.CMD_TERMINATE_HUB;
        // The terminate topic uses end-ssm with no request id, and nothing is added to the gateway
        // map.
        this.topic = "gw/v2/" + MqttManager.getInstance().clientId + "/end-ssm/" + sesame.deviceId.toUpperCase();
        this.code = this.commandType.code;
        this.commandName = this.commandType.commandName;
    }

    /**
     * Example: gateway name "gw1" and device id "X" give "[MQTT_CMD_TASK@gw1 X]".
     */
    public static String describeTask(final SesameDevice2 sesame) {
        return "[MQTT_CMD_TASK@" + sesame.getSesameData().getGatewayCommonName() + " " + sesame.deviceId + "]";
    }

    @Override
    public final boolean execute() {
        // Holding this object's monitor keeps two execute calls on the same command from building
        // and publishing at once.
        synchronized (this) {
            return this.doExecute();
        }
    }

    @Override
    public final void onUpdate(final Procedure.ProcedureEvent procedureEvent) {
        // Only events with code 1042 are handled; any other event leaves the state unchanged. Each
        // branch below reports its outcome through the success and complete fields, and a branch
        // that sets neither leaves the command waiting for a later reply.
        if (procedureEvent.code == 1042) {
            // The cast requires every 1042 event to be a ProtocolMessage.
            final ProtocolMessage protocolMessage = (ProtocolMessage)procedureEvent;
            if (protocolMessage.code == 1042) {
                Logger.debug(this.logTag, "doUpdate gatewayAddress: " + protocolMessage.label);
                // The payload is kept even when the reply is ignored below, so the 1040 event can
                // carry the payload of an ignored reply.
                this.mqttPayload = protocolMessage.payload;
                // Creates the GatewayManager singleton on first use; nothing else here uses it.
                if (GatewayManager.instance == null) {
                    GatewayManager.instance = new GatewayManager();
                }
                // The label prefix picks the path: a label with the prefix goes through the opcode
                // rules, and a null label or any other label ends the command at once as a
                // success.
                if (protocolMessage.label != null && protocolMessage.label.startsWith("385610")) {
                    final String gatewayAddress = protocolMessage.label;
                    // A prefixed reply missing its payload or decoder is ignored, and the command
                    // stays pending.
                    if (protocolMessage.payload == null || protocolMessage.decoder == null) {
                        return;
                    }
                    this.response = protocolMessage.decoder;
                    Logger.info(this.logTag, "doUpdateWithGateway[+] gatewayAddress=" + gatewayAddress + ", sesameAddress=" + this.device.deviceId + ", mqttResponse=" + this.response);
                    final int responseType = this.response.opCode;
                    // These seven opcodes end any command as a failure; every other opcode is
                    // judged by the command type below.
                    switch (responseType) {
                        case 13:
                        case 14:
                        case 15:
                        case 41:
                        case 42:
                        case 44:
                        case 46:
                            this.success = false;
                            this.complete = true;
                            break;
                        default:
                            // A command type or opcode with no case here leaves success and
                            // complete untouched.
                            switch (this.commandType.code) {
                                case 251: {
                                    switch (responseType) {
                                        case 48: {
                                            this.success = true;
                                            this.complete = true;
                                            break;
                                        }
                                        case 3: {
                                            // This rule applies only when the device's MQTT
                                            // state is 2. There, an accepted reply counts as
                                            // success, and so do error codes 256, 19, 62 and 8.
                                            // Any other case ends as a failure.
                                            if (this.device.mqttInterface.state == 2 && this.response.accepted) {
                                                this.success = true;
                                                this.complete = true;
                                                break;
                                            }
                                            if (this.device.mqttInterface.state == 2 && (this.response.errorCode == 256 || this.response.errorCode == 19 || this.response.errorCode == 62 || this.response.errorCode == 8)) {
                                                this.success = true;
                                                this.complete = true;
                                                break;
                                            }
                                            this.success = false;
                                            this.complete = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 245: {
                                    // Reads fail on opcodes 16 and 17 or a rejected type 3; an
                                    // accepted type 3 is only an acknowledgement, and the command
                                    // keeps waiting for a type 5 or 6 data reply.
                                    switch (responseType) {
                                        case 16:
                                        case 17: {
                                            this.success = false;
                                            this.complete = true;
                                            break;
                                        }
                                        case 3: {
                                            if (!this.response.accepted) {
                                                this.success = false;
                                                this.complete = true;
                                                break;
                                            }
                                            break;
                                        }
                                        case 5:
                                        case 6: {
                                            // The characteristic must match the read code: 24 with
                                            // 513, 27 with 512, 30 with 514, 32 with 516. A read
                                            // with any other code, such as 515, can only end
                                            // through one of the failure replies.
                                            switch (this.response.characteristic) {
                                                case 24: {
                                                    if (this.code == 513) {
                                                        this.success = true;
                                                        this.complete = true;
                                                        break;
                                                    }
                                                    break;
                                                }
                                                case 27: {
                                                    if (this.code == 512) {
                                                        this.success = true;
                                                        this.complete = true;
                                                        break;
                                                    }
                                                    break;
                                                }
                                                case 30: {
                                                    if (this.code == 514) {
                                                        this.success = true;
                                                        this.complete = true;
                                                        break;
                                                    }
                                                    break;
                                                }
                                                case 32: {
                                                    if (this.code == 516) {
                                                        this.success = true;
                                                        this.complete = true;
                                                        break;
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 246: {
                                    // Writes fail on opcodes 21 and 22 or a rejected type 3; a
                                    // type 6 reply on characteristic 27 carries the status that
                                    // decides the outcome.
                                    switch (responseType) {
                                        case 21:
                                        case 22: {
                                            this.success = false;
                                            this.complete = true;
                                            break;
                                        }
                                        case 3: {
                                            if (!this.response.accepted) {
                                                this.success = false;
                                                this.complete = true;
                                                break;
                                            }
                                            break;
                                        }
                                        case 6: {
                                            if (this.response.characteristic == 27) {
                                                // If the status cannot be parsed, the write ends as
                                                // a failure.
                                                final StatusParser lockStatus = StatusParser.parse(this.response.data);
                                                if (lockStatus != null) {
                                                    this.commandResult = lockStatus.statusCode;
                                                    boolean isSuccess = true;
                                                    boolean isComplete = true;
                                                    // Example: status 1 matches no case, so it ends as a
                                                    // success; status 4 ends as a failure; status 2
                                                    // leaves both flags false, so the command waits for
                                                    // a later status reply.
                                                    switch (this.commandResult) {
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                        case 6:
                                                        case 9:
                                                        case 10:
                                                        case 13:
                                                        case 14:
                                                        case 16: {
                                                            isSuccess = false;
                                                            break;
                                                        }
                                                        case 2: {
                                                            isSuccess = false;
                                                            isComplete = false;
                                                            break;
                                                        }
                                                    }
                                                    this.success = isSuccess;
                                                    this.complete = isComplete;
                                                    Logger.info(this.logTag, "checkILockStatus[-] command: " + this.commandName + ", complete: " + this.complete + ", success: " + this.success);
                                                    break;
                                                }
                                                this.success = false;
                                                this.complete = true;
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 247: {
                                    // Command type 247 ends only on a type 3 reply that is not
                                    // accepted, and records that as a success; any other reply
                                    // leaves it pending.
                                    if (responseType == 3 && !this.response.accepted) {
                                        this.success = true;
                                        this.complete = true;
                                        break;
                                    }
                                    break;
                                }
                                case 244: {
                                    // Opcode 19 or a rejected type 3 fails; an accepted type 3
                                    // keeps waiting.
                                    switch (responseType) {
                                        case 19: {
                                            this.success = false;
                                            this.complete = true;
                                            break;
                                        }
                                        case 3: {
                                            if (!this.response.accepted) {
                                                this.success = false;
                                                this.complete = true;
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 242: {
                                    // Opcode 9 or a rejected type 3 fails; a type 5 or 6 reply on
                                    // characteristic 27 succeeds.
                                    switch (responseType) {
                                        case 9: {
                                            this.success = false;
                                            this.complete = true;
                                            break;
                                        }
                                        case 5:
                                        case 6: {
                                            if (this.response.characteristic == 27) {
                                                this.success = true;
                                                this.complete = true;
                                                break;
                                            }
                                            break;
                                        }
                                        case 3: {
                                            if (!this.response.accepted) {
                                                this.success = false;
                                                this.complete = true;
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                    }
                }
                else {
                    this.success = true;
                    this.complete = true;
                }
            }
        }
    }

    @Override
    public final boolean onTimeout() {
        // Returns false without touching success or complete.
        return false;
    }

    /**
     * Updates the cached device state and the history for writes, logs reads, then always posts a
     * 1040 event. The device's MQTT link is dropped only when shouldNotify is set.
     */
    @Override
    public final void onComplete() {
        Logger.verbose(this.logTag, "onComplete[+], command: " + this.commandLog + "code: " + this.code + ", string: " + this.commandName);
        // For writes, the device is looked up again in the registry by id instead of using
        // this.device; if the registry has no entry, no cached state changes, but the event below
        // is still posted.
        if (this.commandType.code == 246) {
            final String address = this.device.deviceId;
            final byte result = this.commandResult;
            Logger.debug(this.logTag, "handleGattWriteCommandResult[+], command:" + this.commandName + ", result:" + result);
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            final SesameDevice2 sesame = DeviceRegistry.getInstance().getDevice(address);
            if (sesame != null) {
                // 257 and 258 update both the live and the stored state; 277, 296, 297 and 321
                // only save the stored data when the result is 1; other codes change nothing on
                // the device.
                switch (this.code) {
                    case 257: {
                        // On result 1, 257 sets live state 2 and stored state 3, clears
                        // auto-unlock, saves, refreshes auto-unlock, reports success to analytics
                        // and writes the action log. Any other result, including the default 0,
                        // sets both states to 6 and reports failure with no action log.
                        if (result == 1) {
                            sesame.setLockState(2);
                            sesame.getSesameData().setLockState(3);
                            sesame.getSesameData().setShouldPerformAutoUnlock(false);
                            sesame.getSesameData().save();
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.refreshAutoUnlock();
                            if (AnalyticsManager.instance == null) {
                                AnalyticsManager.instance = new AnalyticsManager();
                            }
                            AnalyticsManager.instance.sendActionWithType(1, 2, this.keyIndex, sesame.getSesameData().getPermission(), true);
                            sesame.saveDeviceActionLog(this.userId, null, this.keyIndex);
                            break;
                        }
                        sesame.setLockState(6);
                        sesame.getSesameData().setLockState(6);
                        sesame.getSesameData().save();
                        if (AnalyticsManager.instance == null) {
                            AnalyticsManager.instance = new AnalyticsManager();
                        }
                        AnalyticsManager.instance.sendActionWithType(1, 2, this.keyIndex, sesame.getSesameData().getPermission(), false);
                        break;
                    }
                    case 258: {
                        // Mirrors 257 with live state 5 and stored state 6 on success, both states
                        // 3 on failure, and analytics action type 2 instead of 1.
                        if (result == 1) {
                            sesame.setLockState(5);
                            sesame.getSesameData().setLockState(6);
                            sesame.getSesameData().setShouldPerformAutoUnlock(false);
                            sesame.getSesameData().save();
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.refreshAutoUnlock();
                            if (AnalyticsManager.instance == null) {
                                AnalyticsManager.instance = new AnalyticsManager();
                            }
                            AnalyticsManager.instance.sendActionWithType(2, 2, this.keyIndex, sesame.getSesameData().getPermission(), true);
                            sesame.saveDeviceActionLog(this.userId, null, this.keyIndex);
                            break;
                        }
                        sesame.setLockState(3);
                        sesame.getSesameData().setLockState(3);
                        sesame.getSesameData().save();
                        if (AnalyticsManager.instance == null) {
                            AnalyticsManager.instance = new AnalyticsManager();
                        }
                        AnalyticsManager.instance.sendActionWithType(2, 2, this.keyIndex, sesame.getSesameData().getPermission(), false);
                        break;
                    }
                    case 277:
                        if (result == 1) {
                            sesame.getSesameData().save();
                        }
                        break;
                    case 296:
                        if (result == 1) {
                            sesame.getSesameData().save();
                        }
                        break;
                    case 297:
                        if (result == 1) {
                            sesame.getSesameData().save();
                        }
                        break;
                    case 298:
                        if (result == 1) {
                            // Masking reads the byte as unsigned: a resultCode of (byte) 0xFA is
                            // -6 as a signed byte but gives a period of 250.
                            final int period = this.resultCode & 0xff;
                            // The interval is written while holding the device's monitor, so other
                            // code that synchronizes on the same device sees the write.
                            synchronized (sesame) {
                                sesame.autoLockInterval = period;
                            }
                            sesame.getSesameData().save();
                        }
                        break;
                    case 321:
                        if (result == 1) {
                            sesame.getSesameData().save();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        else if (this.commandType.code == 245) {
            // Reads only get a readable name for the log, and codes without a case log as
            // "GattReadCommand UNKNOWN"; no device state changes on this path.
            String codeName = "GattReadCommand UNKNOWN";
            switch (this.code) {
                case 273:
                    codeName = "SSM_GATT_CODE_SET_LOCK";
                    break;
                case 274:
                    codeName = "SSM_GATT_CODE_SET_UNLOCK";
                    break;
                case 275:
                    codeName = "SSM_GATT_CODE_SET_LOCK_ANGLE";
                    break;
                case 276:
                    codeName = "SSM_GATT_CODE_SET_UNLOCK_ANGLE";
                    break;
                case 277:
                    codeName = "SSM_GATT_CODE_CANCEL_SET";
                    break;
                case 291:
                    codeName = "SSM_GATT_CODE_ENABLE_BOND";
                    break;
                case 292:
                    codeName = "SSM_GATT_CODE_CLEAR_BOND";
                    break;
                case 296:
                    codeName = "SSM_GATT_CODE_AUTOLOCK_ON";
                    break;
                case 297:
                    codeName = "SSM_GATT_CODE_AUTOLOCK_OFF";
                    break;
                case 298:
                    codeName = "SSM_GATT_CODE_AUTOLOCK_PERIOD";
                    break;
                case 305:
                    codeName = "SSM_GATT_CODE_ADD_USER";
                    break;
                case 307:
                    codeName = "SSM_GATT_CODE_CLEAR_USERS";
                    break;
                case 321:
                    codeName = "SSM_GATT_CODE_CLEAR_PWR_RELOAD";
                    break;
                case 386:
                    codeName = "SSM_GATT_CODE_JOG_BACKWARD";
                    break;
                case 387:
                    codeName = "SSM_GATT_CODE_BANG";
                    break;
                case 512:
                    codeName = "SSM_GATT_CODE_READ_ILOCK_STATUS";
                    break;
                case 513:
                    codeName = "SSM_GATT_CODE_READ_ILOCK_VALUE";
                    break;
                case 514:
                    codeName = "SSM_GATT_CODE_READ_ILOCK_VERSION";
                    break;
                case 515:
                    codeName = "SSM_GATT_CODE_READ_ILOCK_HISTORY";
                    break;
                case 516:
                    codeName = "SSM_GATT_CODE_READ_ILOCK_DATA";
                    break;
                default:
                    break;
            }
            Logger.debug(this.logTag, "handleGattReadCommandResult[+], command:" + codeName + ", result:" + this.commandResult);
        }
        // Posted for every command type and outcome: secure carries success, port the request
        // code, flags the parsed status, decoder the last reply and description the device id.
        final ProtocolMessage protocolMessage = new ProtocolMessage(1040);
        protocolMessage.payload = this.mqttPayload;
        protocolMessage.secure = this.success;
        protocolMessage.commandLog = this.commandLog;
        protocolMessage.port = this.code;
        protocolMessage.flags = this.commandResult;
        protocolMessage.decoder = this.response;
        protocolMessage.description = this.device.deviceId;
        EventBus.getInstance().post(protocolMessage);
        // The links are dropped only after the event has been posted.
        if (this.shouldNotify) {
            this.device.disconnectAll();
        }
    }

    /**
     * Resets success to false but not complete, builds the packet for the command type, publishes
     * it on the topic and returns true once sendMessage returns; the outcome is decided later in
     * onUpdate.
     */
    public final boolean doExecute() {
        this.success = false;
        byte[] array = null;
        switch (this.commandType.code) {
            case 0:
                // Type 0 leaves the packet null, and that null is still logged and handed to
                // sendMessage.
                break;
            case 245:
                // The read request's own code goes in as the second argument, so this branch
                // relies on readRequest having been set.
                array = MqttPacketBuilder.buildPacket(this.commandType.code, this.readRequest.code, this.device);
                break;
            case 246:
                // The write request code and commandData are wrapped together, so this branch
                // relies on writeRequest having been set.
                array = MqttPacketBuilder.wrap(this.commandType.code, this.writeRequest.code, this.commandData, this.device);
                break;
            default:
                // Any other command type is built with 0 as the second argument.
                array = MqttPacketBuilder.buildPacket(this.commandType.code, 0, this.device);
                break;
        }
        this.commandLog = this.commandType.commandName + ", topic: " + this.topic + ": " + HexUtils.toHex(array);
        Logger.debug(this.logTag, "doExecute[+], command:" + this.commandLog + ", code: " + this.code + ", string: " + this.commandName);
        MqttManager.getInstance().sendMessage(this.topic, array);
        return true;
    }
}
