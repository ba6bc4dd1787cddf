package app.sesame;

import android.bluetooth.BluetoothDevice;

import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Represents a Sesame gateway device reachable over Bluetooth and MQTT.
 */
public final class GatewayDevice extends DeviceState {

    // --- BLE status fields ---
    private boolean bleConnected;
    public boolean passwordSet;
    public boolean apScanned;
    public boolean apConnected;
    public boolean ntpSynced;
    public boolean mqttReady;

    // --- Extended status fields ---
    private boolean rebooting;
    private boolean transferring;
    private boolean mqttDisconnected;
    private boolean mqttConnected;
    private boolean mqttSubscribed;
    private boolean encrypted;

    // --- Identity ---
    public String hardwareId;     // hex form of deviceIdBytes
    public byte[] deviceIdBytes;  // raw device ID from the extended status
    public String asciiName;      // ASCII-decoded device name
    public GatewayData gatewayData; // backing persistence model

    // --- Key exchange data ---
    public byte[] publicKey;      // 32-byte public key from gateway
    public byte[] randomToken;    // 32-byte random token from gateway
    public byte[] commandBytes;
    public byte[] flagBytes;      // bytes 3..5 of the status bytes
    public byte[] extraBytes;
    public byte[] payloadBytes;
    public byte[] responseBytes;

    // --- Status snapshots ---
    public Procedure.Result gatewayStatus;      // latest status
    public GatewayAdvertisement extStatus; // latest extended status
    public List<String> sesameIds; // paired sesame IDs
    private BtConnector btConnector;

    // --- State flags ---
    public boolean ready;

    public int connectionState;

    /**
     * Creates a GatewayDevice from persisted gateway data.
     *
     * @param gatewayData the persisted gateway data model
     */
    public GatewayDevice(GatewayData gatewayData) {
        // The lock is taken so that the gateway ID and sesame list are set together before the
        // object is published to the event bus below.
        synchronized (this) {
            setGatewayData(gatewayData);
        }
        this.btConnector = new BtConnector(this);
        // Registration is guarded because registering the same subscriber twice on the default
        // EventBus throws.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Sets the backing gateway data and updates the gateway ID.
     *
     * @param gatewayData the gateway data model
     */
    public void setGatewayData(GatewayData gatewayData) {
        synchronized (this) {
            this.gatewayData = gatewayData;
            // The gateway ID is copied out of the data model, so every event and address check in
            // this class keys on it.
            this.deviceId = this.gatewayData.getGatewayId();
            setSesameIds(this.gatewayData.getSesameIdLowercaseList());
        }
    }

    /**
     * Decodes the ASCII device name from raw bytes.
     *
     * @param nameBytes the raw name bytes
     */
    public void setAsciiName(byte[] nameBytes) {
        synchronized (this) {
            // This counts all non-zero bytes, not the bytes before the first zero, so the name is
            // cut to that count. For example, bytes 41 42 00 43 give count 3 and the string "AB"
            // followed by a zero byte, losing the last character.
            int count = 0;
            for (byte nameByte : nameBytes) {
                if (nameByte != 0) {
                    count++;
                }
            }
            byte[] array = Arrays.copyOfRange(nameBytes, 0, count);
            this.asciiName = new String(array, Charset.forName("US-ASCII"));
            Logger.trace();
        }
    }

    /**
     * Returns the decoded ASCII device name.
     *
     * @return the device name, or {@code null} if not yet set
     */
    public String getAsciiName() {
        String asciiName;
        synchronized (this) {
            asciiName = this.asciiName;
        }
        return asciiName;
    }

    /**
     * Returns whether the gateway is owned, i.e. whether its password-set flag is on.
     *
     * @return {@code true} if the password has been set
     */
    @Override
    public boolean isOwned() {
        return this.passwordSet;
    }

    /**
     * Applies a received status result, updates the flags, and fires
     * an update event.
     *
     * @param code the parsed status result
     */
    public void updateStatus(Procedure.Result code) {
        if (code == null) {
            return;
        }
        // The field is assigned before the lock is taken. The null check inside the lock rechecks
        // the shared field, not the argument.
        this.gatewayStatus = code;
        synchronized (this) {
            if (this.gatewayStatus != null) {
                Logger.info("Gateway", "GatewayStatus: " + this.gatewayStatus.toString());
                // Masking with 255 turns a signed byte into the range 0..255. For example, byte -1
                // becomes 255.
                this.connectionState = this.gatewayStatus.connState & 255;
                parseStatusFlags(this.gatewayStatus.statusFlags);
                parseExStatusFlags(this.gatewayStatus.exStatusFlags);
                // Event 1793 is posted only after both flag bytes are parsed, so listeners see a
                // consistent set of flags.
                EventBus.getDefault().post(new GatewayEvent(1793, this.deviceId));
            }
        }
    }

    /**
     * Parses the main status flags byte and updates the gateway's state fields.
     *
     * @param code the raw status flags byte
     */
    private void parseStatusFlags(byte code) {
        synchronized (this) {
            // Each flag is one bit, from bit 0 (mask 1) up to bit 7 (mask 128). For example, 0x22
            // sets passwordSet and mqttReady. With mask 128, the byte is promoted to a negative
            // int, but the result is still non-zero, so the test holds.
            this.bleConnected = (code & 1) > 0;
            this.passwordSet = (code & 2) > 0;
            this.apScanned = (code & 4) > 0;
            this.apConnected = (code & 8) > 0;
            this.ntpSynced = (code & 16) > 0;
            this.mqttReady = (code & 32) > 0;
            this.rebooting = (code & 64) > 0;
            this.transferring = (code & 128) > 0;
        }
        // The log is built outside the lock and reads the fields without it, so a concurrent
        // update may mix old and new values in this line.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(deviceId).append("], parseStatusFlags[+], ");
        sb.append("isOwned: ").append(isOwned()).append(", ");
        sb.append("isBleConnected: ").append(this.bleConnected).append(", ");
        sb.append("isPasswordSet: ").append(this.passwordSet).append(", ");
        sb.append("isApScanned: ").append(this.apScanned).append(", ");
        sb.append("isApConnected: ").append(this.apConnected).append(", ");
        sb.append("isNtpSync: ").append(this.ntpSynced).append(", ");
        sb.append("isMqttReady:").append(this.mqttReady).append(", ");
        sb.append("isRebooting: ").append(this.rebooting).append(", ");
        sb.append("isTransfering: ").append(this.transferring);
        Logger.info("Gateway", sb.toString());
    }

    /**
     * Parses the extended status flags byte and updates the gateway's MQTT connection state fields.
     *
     * @param code the raw extended status flags byte
     */
    private void parseExStatusFlags(byte code) {
        synchronized (this) {
            // Only the low four bits are read. Bits 4 to 7 of the extended byte are ignored.
            this.mqttDisconnected = (code & 1) > 0;
            this.mqttConnected = (code & 2) > 0;
            this.mqttSubscribed = (code & 4) > 0;
            this.encrypted = (code & 8) > 0;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(this.deviceId).append("], parseExStatusFlags[+], ");
        sb.append("isMqttDisconnected: ").append(this.mqttDisconnected).append(", ");
        sb.append("isMqttConnected: ").append(this.mqttConnected).append(", ");
        sb.append("isMqttSubscribed: ").append(this.mqttSubscribed).append(", ");
        sb.append("isEncrypted: ").append(this.encrypted);
        Logger.info("Gateway", sb.toString());
    }

    /**
     * Applies a received extended status frame and updates the status flags.
     *
     * @param frame the parsed extended status frame
     */
    public void updateExStatus(GatewayAdvertisement frame) {
        this.extStatus = frame;
        // A frame with no device ID keeps the previous hardwareId. isSupportedModel therefore
        // keeps using the last known prefix.
        if (this.extStatus.extraData != null) {
            this.deviceIdBytes = this.extStatus.extraData;
            this.hardwareId = HexUtils.toHexString(this.deviceIdBytes);
        }
        parseStatusFlags(frame.state);
        parseExStatusFlags(this.extStatus.serviceByte6);
    }

    /**
     * Whether the phone is bonded with the gateway over Bluetooth.
     */
    public boolean isBound() {
        return this.btContext != null && this.btContext.device != null
                && this.btContext.device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Forgets every Sesame slot the gateway holds, telling listeners as setSesameIds does.
     */
    public void clearBindings() {
        setSesameIds(new ArrayList<String>());
    }

    /**
     * Returns whether this gateway's permission value is 0.
     *
     * @return {@code true} if permission equals 0
     */
    public boolean isPermissionNone() {
        return this.gatewayData.getPermission() == 0;
    }

    /**
     * Starts a BLE connection attempt if the gateway has permission and is disconnected.
     * @return {@code true} if the connection sequence was started, {@code false} if preconditions were not met
     */
    @Override
    public boolean connectBt() {
        synchronized (this) {
            if (isBleAvailable()) {
                // A permission of -1 is rejected here but not in connectNewBt. That is the only
                // difference between the two methods.
                if (this.gatewayData.getPermission() == -1) {
                    Logger.warn("Gateway", "connectBt[-], reset or no permission");
                    return false;
                } else if (getBtState() == 2) {
                    setBtState(4);
                    this.btConnector.start();
                    return true;
                } else {
                    Logger.warn("Gateway", "connectBt[-] BtConnectionState: " + getBtState());
                    return false;
                }
            }
            Logger.warn("Gateway", "connectBt[-] not canSendBtConnectCommand");
            return false;
        }
    }

    /**
     * Starts a BLE connection attempt regardless of permission state.
     * @return {@code true} if the connection sequence was started, {@code false} otherwise
     */
    public boolean connectNewBt() {
        synchronized (this) {
            if (isBleAvailable()) {
                if (getBtState() == 2) {
                    setBtState(4);
                    this.btConnector.start();
                    return true;
                } else {
                    Logger.warn("Gateway", "connectNewBt[-] BtConnectionState: " + getBtState());
                    return false;
                }
            } else {
                Logger.warn("Gateway", "connectNewBt[-] not canSendBtConnectCommand");
                return false;
            }
        }
    }

    /**
     * Returns the ready flag.
     * @return {@code true} if the gateway is marked ready
     */
    /**
     * A gateway has no MQTT link of its own to open; MqttManager keeps the broker link.
     */
    @Override
    public boolean connectMqtt() {
        return false;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    /**
     * Cancels any in-progress BLE connection step.
     */
    public void cancelConnect() {
        // onConnectFail is called only while a step is in progress, so a cancel when idle does
        // nothing.
        if (this.btConnector.currentStep != null) {
            this.btConnector.onConnectFail();
        }
    }

    @Override
    public void onBtConnecting() {
    }

    /**
     * Sends a GATT write command with the given parameter bytes.
     *
     * @param commandCode the command identifier
     * @param params      the command parameter bytes
     * @return {@code true} if the command was enqueued, {@code false} if Bluetooth was not ready
     */
    public boolean sendGattWriteCommand(GatewayCommand commandCode, byte[] params) {
        Logger.debug("Gateway", "sendGatewayGattWriteCommand[+], parameter: " + HexUtils.toHexString(params));
        if (isBtReady()) {
            GattWriteCommandTask2 task = new GattWriteCommandTask2(commandCode, params, this);
            // The shared queue is created lazily on first use. Every sender in this class repeats
            // this check before it submits.
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.submitCommand(task);
            return true;
        }
        return false;
    }

    /**
     * Sends a GATT read command for the specified gateway command code.
     *
     * @param command the gateway command code to read
     */
    public void sendGattReadCommand(GattReadRequest command) {
        Logger.debug("Gateway", "sendGatewayGattReadCommand[+], command: " + command.name());
        // Reads are queued only from BT state 6 or above. Otherwise the request is dropped
        // silently and nothing is returned.
        if (getBtState() >= 6) {
            GattReadTask task = new GattReadTask(command, this);
            if (CmdEngine.instance == null) {
                CmdEngine.instance = new CmdEngine();
            }
            CmdEngine.instance.submitCommand(task);
        }
    }

    /**
     * Parses received gateway key material into random token and public key.
     *
     * @param data the raw key data bytes (64 bytes: token + public key)
     * @return {@code true} if parsing succeeded
     */
    public boolean parseGatewayKeys(byte[] data) {
        // Keys are accepted only before the password is set, so an owned gateway never has its
        // token or key overwritten.
        if (isOwned()) {
            return false;
        }
        try {
            // copyOfRange pads with zeros when the data is shorter than 64 bytes. It throws on
            // null data, and the catch turns that into false. The null check below can never
            // trigger after a successful copy.
            this.randomToken = Arrays.copyOfRange(data, 0, 32);
            this.publicKey = Arrays.copyOfRange(data, 32, 64);
            Logger.info("Gateway", "mGatewayPublicKey: " + HexUtils.toHexString(this.publicKey));
            Logger.info("Gateway", "mGatewayRandomToken: " + HexUtils.toHexString(this.randomToken));
            if (this.randomToken == null || this.publicKey == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses a raw sesame ID list.
     *
     * @param data raw sesame list (13 entries of 7 bytes each, after a leading byte)
     */
    public void parseSesameList(byte[] data) {
        HexUtils.toHexString(data);
        Logger.trace();
        Logger.trace();
        int sesameStartIndex = 1;
        int sesameIdLength = 6;
        int sesamesCount = 13;
        // Layout: one leading byte, then 13 records of 7 bytes each, a lock byte followed by a
        // 6-byte ID. That needs at least 1 + 91 = 92 bytes.
        if (data == null || data.length < sesameStartIndex + sesamesCount * 7) {
            Logger.warn("Gateway", "parseSesameList[-], unexpected data length");
            return;
        }
        List<String> currentSesameIds = new ArrayList();
        List<Boolean> sesameLockedStatuses = new ArrayList();
        for (int i = 0; i < sesamesCount; i++) {
            int offset = i * 7;
            boolean isLocked = data[sesameStartIndex + offset] > 0;
            // For record i, the ID spans bytes 2+7i up to 8+7i. For example, i=1 covers bytes
            // 9..14.
            byte[] array = Arrays.copyOfRange(data, sesameStartIndex + 1 + offset, (sesameStartIndex + 1 + sesameIdLength) + offset);
            String sesameId = HexUtils.toHexString(array).toLowerCase();
            Logger.trace();
            currentSesameIds.add(sesameId);
            sesameLockedStatuses.add(isLocked);
        }
        updateSesameStatuses(sesameLockedStatuses, currentSesameIds);
    }

    /**
     * Processes received sesame status data and synchronizes the managed sesame list.
     *
     * @param lockStates   per-slot status flags
     * @param sesameIdList all 13 sesame IDs received from the gateway
     */
    private void updateSesameStatuses(List<Boolean> lockStates, List<String> sesameIdList) {
        // With no permission, nothing is cleared or unbound, and the sesame list is left
        // unchanged.
        if (this.gatewayData.getPermission() == -1) {
            return;
        }
        List<String> activeSesamesIds = new ArrayList();
        List<String> managedSesamesIds = this.gatewayData.getSesameIdLowercaseList();
        for (int index = 0; index < sesameIdList.size(); index++) {
            String currentSesameId = sesameIdList.get(index);
            boolean isLocked = lockStates.get(index);
            // A slot is kept only if its lock byte is set and this gateway already manages that
            // ID. Any other non-empty slot is cleared on the gateway.
            if (isLocked && managedSesamesIds.contains(currentSesameId)) {
                activeSesamesIds.add(currentSesameId);
            } else if (!currentSesameId.contentEquals("000000000000")) {
                Logger.trace();
                sendSesameSlot(index);
            }
        }
        // Managed IDs that no slot confirmed are unbound and removed from the gateway. This
        // iterates the list from getSesameIdLowercaseList while the removals run.
        for (String managedId : managedSesamesIds) {
            if (!activeSesamesIds.contains(managedId)) {
                managedSesamesIds.indexOf(managedId);
                Logger.trace();
                if (GatewayManager.instance == null) {
                    GatewayManager.instance = new GatewayManager();
                }
                GatewayManager.unbindGateway(this.deviceId, managedId);
                if (GatewayManager.instance == null) {
                    GatewayManager.instance = new GatewayManager();
                }
                GatewayManager.removeSesameFromGateway(this.deviceId, managedId);
            }
        }
        // Replacing the list posts event 1795, so the UI sees only the confirmed IDs.
        setSesameIds(activeSesamesIds);
    }

    /**
     * Clears the given gateway slot over GATT and, where allowed, over MQTT.
     *
     * @param slotIndex the 0-based gateway slot index
     */
    public void sendSesameSlot(int slotIndex) {
        if (isBtReady()) {
            byte[] targetMacAddress = new byte[6];
            Arrays.fill(targetMacAddress, (byte) 0);
            // The GATT buffer is 40 bytes, but only the first 8 are filled (slot, 0, six zero
            // bytes). The rest stay zero.
            ByteBuffer buffer = ByteBuffer.allocate(40);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) slotIndex);
            buffer.put((byte) 0);
            buffer.put(targetMacAddress);
            sendGattWriteCommand(GatewayCommand.CMD_SET_SESAME, buffer.array());
        }
        // The MQTT clear is sent independently of the GATT one, so both paths may run for the same
        // slot.
        if (isMqttAvailable()) {
            sendSetSesame(slotIndex);
        }
    }

    /**
     * Updates the extended status.
     * Also extracts the 3-byte flags sub-array from the status bytes.
     */
    @Override
    public void applyScanResult(GatewayAdvertisement extStatus) {
        synchronized (this) {
            super.applyScanResult(extStatus);
            byte[] statusBytes = this.scanRecord;
            int fromIndex = 3;
            int toIndex = 6;
            // flagBytes holds bytes 3, 4 and 5 of statusBytes. copyOfRange zero-pads when
            // statusBytes is shorter than 6 bytes.
            this.flagBytes = Arrays.copyOfRange(statusBytes, fromIndex, toIndex);
        }
    }

    /**
     * Updates the managed sesame ID list and broadcasts an update event.
     *
     * @param ids the list of active sesame IDs to set
     */
    private void setSesameIds(List<String> ids) {
        synchronized (this) {
            this.sesameIds = ids;
            EventBus.getDefault().post(new GatewayEvent(1795, this.deviceId));
        }
    }

    /**
     * Reloads the gateway data from persistent storage and resets the BT connector.
     */
    @Override
    public void resetConnectionState() {
        super.resetConnectionState();
        this.gatewayData = GatewayData.getGatewayData(this.deviceId);
        // Setting the list to empty also posts event 1795, so listeners are told the reload
        // happened.
        setSesameIds(new ArrayList());
        BtConnector connectGatewayHandler = this.btConnector;
        // Clearing currentStep makes cancelConnect a no-op until a new connect starts.
        connectGatewayHandler.currentStep = null;
        if (!EventBus.getDefault().isRegistered(connectGatewayHandler)) {
            return;
        }
        EventBus.getDefault().unregister(connectGatewayHandler);
    }

    /**
     * Sends the CMD_GATEWAY_STATUS command via the command queue.
     * Skips if the MQTT bearer is not usable.
     */
    public void sendGatewayStatus() {
        if (!this.mqttInterface.isAvailable()) {
            return;
        }
        MqttCommand queueCommand = new MqttCommand(this, SesameCommand.CMD_GATEWAY_STATUS, null);
        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        CmdEngine.instance.submitCommand(queueCommand);
    }

    /**
     * Event handler for Bluetooth events (action and connection state changes of this gateway)
     * and MQTT messages addressed to this gateway.
     *
     * @param event the received event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        // The high byte of the event code picks the source: 1 is Bluetooth, 4 is MQTT. For
        // example, 257 >> 8 = 1 and 1042 >> 8 = 4.
        if (event.code >> 8 == 1) {
            GattEvent gattEvent = (GattEvent) event;
            if (gattEvent.address != null && gattEvent.address.equals(this.deviceId)) {
                switch (event.code) {
                    case 257: {
                        String action = gattEvent.action;
                        synchronized (this) {
                            this.disconnectAction = action;
                        }
                        // Only an ACL disconnect resets the state to 2. Other actions are just
                        // recorded in disconnectAction.
                        if (gattEvent.action.contentEquals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                            setBtState(2);
                            tryUnregisterGatt();
                            return;
                        }
                        break;
                    }
                    case 260:
                        // Event 260 resets only when the link is down (state 0).
                        if (gattEvent.newState == 0) {
                            setBtState(2);
                            tryUnregisterGatt();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        if (event.code >> 8 == 4) {
            ProtocolMessage mqttEvent = (ProtocolMessage) event;
            if (mqttEvent.label == null || !mqttEvent.label.equals(this.deviceId)) {
                return;
            }
            if (event.code != 1042) {
                return;
            }
            Procedure.Decoder messageData = mqttEvent.decoder;
            if (messageData == null) {
                return;
            }
            switch (messageData.opCode) {
                case 3:
                    // For opcode 3, MQTT state 6 is set only when the message flag is on and MQTT
                    // is not ready yet.
                    if (messageData.accepted && !isMqttReady()) {
                        setMqttState(6);
                        return;
                    }
                    return;
                case 9:
                    if (!isMqttReady()) {
                        setMqttState(6);
                        return;
                    }
                    return;
                case 19:
                    if (!isMqttReady()) {
                        setMqttState(6);
                        return;
                    }
                    return;
                case 33:
                    updateStatus(Procedure.Result.parse(messageData.data));
                    return;
                case 34:
                    updateStatus(Procedure.Result.parse(messageData.data));
                    return;
                case 35: {
                    byte[] payload = messageData.payload;
                    // Unlike parseSesameList, this payload has no leading byte, so each 7-byte
                    // record starts at offset 7i and the minimum length is 91.
                    if (payload == null || payload.length < 13 * 7) {
                        Logger.warn("Gateway", "onMessageEvent[-], unexpected sesame list length");
                        updateStatus(Procedure.Result.parse(messageData.data));
                        return;
                    }
                    HexUtils.toHexString(payload);
                    Logger.trace();
                    Logger.trace();
                    List<String> sesameIdHexStrings = new ArrayList();
                    List<Boolean> sesameLockStatuses = new ArrayList();
                    for (int i = 0; i < 13; i++) {
                        int sesameLockStatusIndex = i * 7;
                        boolean isLocked = payload[sesameLockStatusIndex] > 0;
                        byte[] sesameIdData = Arrays.copyOfRange(
                                payload,
                                sesameLockStatusIndex + 1,
                                (sesameLockStatusIndex + 1) + 6
                        );
                        String sesameId = HexUtils.toHexString(sesameIdData).toLowerCase();
                        Logger.trace();
                        sesameIdHexStrings.add(sesameId);
                        sesameLockStatuses.add(isLocked);
                    }
                    updateSesameStatuses(sesameLockStatuses, sesameIdHexStrings);
                    // The status is applied after the sesame list, so event 1793 follows the list
                    // event 1795.
                    updateStatus(Procedure.Result.parse(messageData.data));
                    return;
                }
                case 47:
                    // Recording the time in seconds feeds the 60-second check in syncIfStale.
                    this.mqttInterface.lastInfoTime = System.currentTimeMillis() / 1000;
                    EventBus.getDefault().post(new GatewayEvent(1794, this.deviceId));
                    if (!isMqttReady()) {
                        setMqttState(6);
                        return;
                    }
                    return;
                case 48:
                    if (!isMqttReady()) {
                        setMqttState(6);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Returns whether this gateway device belongs to a supported product model.
     * @return {@code true} if the hardware ID starts with the expected prefix
     */
    @Override
    public boolean isSupportedModel() {
        if (!super.isSupportedModel()) {
            return false;
        }
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        // The prefix is matched against the uppercase or lowercase hex string as HexUtils produces
        // it. A null hardwareId always fails.
        boolean matched = (this.hardwareId != null && this.hardwareId.startsWith("385610")) ;
        return matched;
    }

    /**
     * Resets the MQTT connection state, pauses the queued MQTT task of this gateway
     * and sends a new command if there were previous attempts.
     */
    public void handleConnectionLost() {
        // The retry decision is read before the state is reset, in case the reset changes the
        // count.
        boolean shouldRetry = this.mqttInterface.state != 0;
        setMqttState(0);
        this.mqttInterface.occupied = false;

        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        // The queued MQTT task is matched by this tag built from the common name, so it must match
        // the label the MQTT task uses.
        CmdEngine.instance.pauseFirstMatching(
                "[MQTT_CMD_TASK@" + this.gatewayData.getCommonName() + "]");
        if (shouldRetry) {
            new MqttCommand(this, (byte) 0).send();
        }
    }

    /**
     * Returns whether the gateway supports WiFi networking.
     * @return always {@code false}
     */
    @Override
    public boolean isWifiReady() {
        return false;
    }

    /**
     * Requests the current gateway status by sending a status command.
     */
    public void requestStatus() {
        new MqttCommand(this, (byte) 0).send();
    }

    /** Sends CMD_GET_SESAMES to the gateway to request the current sesame list. */
    public void requestSesames() {
        MqttCommand command = new MqttCommand(this, SesameCommand.CMD_GET_SESAMES, new byte[]{(byte) 0});
        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        CmdEngine.instance.submitCommand(command);
    }

    /**
     * Sends a CMD_SET_SESAME command for the given slot.
     * Uses empty device ID and public key placeholders.
     *
     * @param slotIndex the 0-based slot index
     */
    private void sendSetSesame(int slotIndex) {
        byte[] targetAddress = new byte[6];
        Arrays.fill(targetAddress, (byte) 0);
        // Unlike the GATT path, the MQTT buffer also carries 32 zero key bytes, filling all 40
        // bytes: 1 + 1 + 6 + 32.
        byte[] emptyPublicKey = new byte[32];
        Arrays.fill(emptyPublicKey, (byte) 0);
        ByteBuffer buffer = ByteBuffer.allocate(40);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) slotIndex);
        buffer.put((byte) 0);
        buffer.put(targetAddress);
        buffer.put(emptyPublicKey);
        byte[] parameters = buffer.array();
        MqttCommand command = new MqttCommand(this, SesameCommand.CMD_SET_SESAME, parameters);
        if (CmdEngine.instance == null) {
            CmdEngine.instance = new CmdEngine();
        }
        CmdEngine.instance.submitCommand(command);
    }

    /**
     * Returns whether any paired sesame has WiFi auto-connect enabled.
     *
     * @return {@code true} if at least one sesame has WiFi auto-connect enabled
     */
    public boolean hasAutoConnectSesame() {
        List<String> safeSesameIds = this.sesameIds == null ? new ArrayList() : this.sesameIds;
        for (String sesameId : safeSesameIds) {
            // This throws if a paired ID has no stored SesameData, because the result is
            // dereferenced directly.
            if (SesameData.getSesameData(sesameId).isEnableWiFiAutoConnect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If neither this gateway nor any of its paired sesames has been seen within
     * the last 60 seconds (and no sesame has an MQTT state of 4 or more),
     * triggers the connection-lost handling.
     */
    public void syncIfStale() {
        synchronized (this) {
            boolean allSesamesRecent = false;

            List<String> seSameIds = this.sesameIds == null ? new ArrayList() : this.sesameIds;
            for (String seSameId : seSameIds) {
                SesameDevice2 sesame;
                if (SesameManager.instance == null) {
                    SesameManager.instance = new SesameManager();
                }
                if (DeviceRegistry.instance == null) {
                    DeviceRegistry.instance = new DeviceRegistry();
                }
                sesame = (SesameDevice2) DeviceRegistry.instance.getDevice(seSameId);
                // A sesame with an MQTT state of 4 or more counts as recent, whatever its last sync
                // time.
                boolean isDirty = sesame.mqttInterface.state >= 4;
                long secondsSinceSync = (System.currentTimeMillis() / 1000) - sesame.mqttInterface.lastInfoTime;
                // One recent sesame is enough to skip the lost handling. The variable name says
                // "all", but a single match decides it.
                if (isDirty || secondsSinceSync < 60L) {
                    allSesamesRecent = true;
                    break;
                }
            }
            // Times are in whole seconds, so a gap of 59.9 s still counts as recent.
            boolean gatewayRecentlySeen = (System.currentTimeMillis() / 1000) - this.mqttInterface.lastInfoTime < 60;
            boolean recentEnough = gatewayRecentlySeen || allSesamesRecent;
            if (!recentEnough) {
                handleConnectionLost();
            }
        }
    }

}
