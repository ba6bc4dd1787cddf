/*
 * Sends one signed lock command over Bluetooth GATT and records the lock's reply. execute signs
 * the command, copies it into a buffer and writes the first packet to the status characteristic.
 * Each write callback in onUpdate then writes the next packet until the last one is out. Replies
 * arrive as changed or read events on the tx characteristic; they are parsed into the lock's
 * status, and checkILockStatus decides whether the task is complete and successful. onComplete
 * applies per-command results to the lock and its saved data, posts a result event and can
 * disconnect.
 */
package app.sesame;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import org.greenrobot.eventbus.EventBus;

import java.nio.ByteBuffer;

/**
 * Writes one command to the lock in packets and waits for the lock's status reply.
 */
public final class GattWriteCommandTask extends TaskHolder.CommandTask {

    private String TAG = "[SesameGattWriteCmdCtx]";

    private SesameDevice2 lockContext = null;
    /**
     * Taken from the lock's btContext in the constructor. Every write and read in this task goes
     * through its gatt and characteristics.
     */
    public GattHandles gattSession = null;

    private String deviceAddress;

    private SesameCommand2 command;
    private byte[] payload;
    /**
     * writeHandle, resultState and statusByte are public, and this class only reads them, in
     * onComplete. writeHandle is passed on as the usage timestamp and resultState is saved with
     * the action log. statusByte is posted with the result event and, for command 298, becomes the
     * auto-lock interval.
     */
    public int writeHandle;
    public int resultState;
    public byte statusByte;

    /**
     * Holds the whole signed command. Its position marks how much has already been written, which
     * decides the type of each packet.
     */
    private ByteBuffer commandBuffer;

    /**
     * Set to 17 when the first packet is prepared and replaced by the lock's status code once a
     * reply is parsed. onComplete treats 1 as success for every command it handles.
     */
    private int resultCode;
    /**
     * lastPacketSent is set when the final packet is written, and isLastPacketSend is set after it
     * in the write callback; only isLastPacketSend lets replies be accepted. pendingFirstSend
     * stays true until the first writeNextPacket call has prepared the buffer.
     */
    private boolean lastPacketSent = false;
    private boolean pendingFirstSend;
    private boolean isLastPacketSend = false;
    /**
     * When set, onComplete updates the lock's Bluetooth state and disconnects after the result is
     * posted.
     */
    public boolean shouldDisconnect = false;

    public GattWriteCommandTask(SesameCommand2 command, byte[] payload, SesameDevice2 lockContext) {
        super(1, 15000, "SESAME_CMD_TASK");
        this.code = command.code;
        this.commandName = command.commandName;

        this.command = command;
        this.payload = payload;
        this.lockContext = lockContext;
        this.gattSession = lockContext.btContext;
        // Without a session or device, the task starts already complete and failed, and
        // deviceAddress is left unset.
        if (this.gattSession == null || this.gattSession.device == null) {
            this.success = false;
            this.complete = true;
        } else
            this.deviceAddress = this.gattSession.device.getAddress();

        pendingFirstSend = true;
    }

    @Override
    public boolean execute() {
        // Synchronized with the write callback in onUpdate, so the first packet and the next one
        // are never prepared at the same time.
        synchronized (this) {
            return writeNextPacket();
        }
    }


    /**
     * The cast to GattEvent is only reached once the code check has passed. For example, 263 >> 8
     * is 1 while 512 >> 8 is 2, so codes outside 256 to 511 are dropped before the cast.
     */
    @Override
    public void onUpdate(Procedure.ProcedureEvent event) {
        // only Bluetooth events (codes 0x1xx) for this lock
        if ((event.code >> 8) != 1 || !((GattEvent) event).address.contentEquals(lockContext.deviceId))
            return;

        GattEvent btEvent = (GattEvent) event;

        // Losing either characteristic ends the task as failed instead of writing or parsing
        // through a null reference.
        if (gattSession == null || gattSession.statusCharacteristic == null
                || gattSession.txCharacteristic == null) {
            success = false;
            complete = true;
            return;
        }

        switch (event.code) {
            // A write to the status characteristic has finished. The next packet is only written
            // once execute has prepared the buffer and while packets remain. isLastPacketSend is
            // raised in the same callback that finds lastPacketSent true: for a single-packet
            // command that is the packet's own write callback, and otherwise it is the callback
            // that writes the last packet.
            case 263:
                if (btEvent.characteristic == gattSession.statusCharacteristic) {

                    Logger.d(TAG, "doUpdate[+], EVT_GATT_CHARACTERISTIC_WRITE, isLastPacketSend: " + isLastPacketSend);
                    synchronized (this) {
                        if (!pendingFirstSend && !lastPacketSent)
                            writeNextPacket();

                        if (lastPacketSent)
                            isLastPacketSend = true;
                    }

                }
                break;

            case 267:
                if (isLastPacketSend && btEvent.characteristic == gattSession.txCharacteristic) {
                    Logger.d(TAG, "doUpdate[+], EVT_GATT_CHARACTERISTIC_CHANGED, isLastPacketSend: " + isLastPacketSend);
                    // success is cleared first, so a parse or update exception leaves the task
                    // failed and complete.
                    this.success = false;
                    try {
                        lockContext.lastStatusTime = System.currentTimeMillis();
                        lockContext.updateIlockStatus(StatusParser.parse(btEvent.getPacketData()));
                        this.success = true;
                    } catch (Exception e) {
                    }

                    if (!this.success) {
                        this.complete = true;
                        return;
                    }

                    // A parsed status is then judged by its code, which may keep the task waiting.
                    this.checkILockStatus(lockContext.ilockStatus);
                }
                break;

            case 262: // react only if the last packet has been sent

                Logger.d(TAG, "doUpdate[+], EVT_GATT_CHARACTERISTIC_READ.");

                // The same handling as for a changed notification, applied to the value fetched by
                // the read that onTimeout issues.
                if (isLastPacketSend && btEvent.characteristic == gattSession.txCharacteristic) {
                    this.success = false;
                    try {
                        lockContext.lastStatusTime = System.currentTimeMillis();
                        lockContext.updateIlockStatus(StatusParser.parse(btEvent.getPacketData()));
                        this.success = true;
                    } catch (Exception e) {
                    }

                    if (!this.success) {
                        Logger.e(TAG, "Exception or Null character happened onComplete and return");
                        this.complete = true;
                        return;
                    }

                    this.checkILockStatus(lockContext.ilockStatus);
                }
                break;

            // Other Bluetooth event codes, including 266, leave the task unchanged.
            case 266:
                break;
        }
    }

    /**
     * Reads the status characteristic again and keeps waiting for the reply.
     *
     * @return true
     */
    @Override
    public boolean onTimeout() {
        Logger.e(TAG, "onTimeout[+] command: " + command.commandName + ", read ilockStauts and wait again...");
        try {
            // If the read throws, for example when the session has no gatt, the task ends as
            // failed, yet true is still returned.
            this.gattSession.gatt.readCharacteristic(this.gattSession.txCharacteristic);
        } catch (Exception e) {
            this.success = false;
            this.complete = true;
        }
        return true;
    }

    @Override
    public void onComplete() {
        SesameDevice2 lock = lockContext;
        int resultCode = this.resultCode;
        int usageTimeStamp = this.writeHandle;
        int state = this.resultState;
        if (lock != null) {
            Logger.d(TAG, "handleGattWriteCommandResult[+], command:" + command.commandName + ", result:" + resultCode);
            // Only the listed command codes change the lock. For 257 and 258, a failure also
            // writes a lock state. The other codes only save the lock's data on result 1 and
            // otherwise leave it alone.
            switch (command.code) {
                case 257: {
                    // On success, the states are set, the data is saved with auto-unlock turned
                    // off, the auto-unlock setup is refreshed, an analytics action is sent and the
                    // action is logged. On failure, only the states are saved and analytics
                    // records the action as failed.
                    if (resultCode == 1) {
                        lock.setLockState(2);
                        lock.getSesameData().setLockState(3);
                        lock.getSesameData().setShouldPerformAutoUnlock(false);
                        lock.getSesameData().save();
                        SesameManager.getInstance().refreshAutoUnlock();
                        AnalyticsManager.getInstance().sendActionWithType(1, 1, usageTimeStamp, lock.getSesameData().getPermission(), true);
                        lock.saveDeviceActionLog(state, null, usageTimeStamp);
                    } else {
                        lock.setLockState(6);
                        lock.getSesameData().setLockState(6);
                        lock.getSesameData().save();
                        AnalyticsManager.getInstance().sendActionWithType(1, 1, usageTimeStamp, lock.getSesameData().getPermission(), false);
                    }
                }
                break;

                case 258: {
                    // Same pattern as 257, with other state values and analytics action type 2.
                    if (resultCode == 1) {
                        lock.setLockState(5);
                        lock.getSesameData().setLockState(6);
                        lock.getSesameData().setShouldPerformAutoUnlock(false);
                        lock.getSesameData().save();
                        SesameManager.getInstance().refreshAutoUnlock();
                        AnalyticsManager.getInstance().sendActionWithType(2, 1, usageTimeStamp, lock.getSesameData().getPermission(), true);
                        lock.saveDeviceActionLog(state, null, usageTimeStamp);
                    } else {
                        lock.setLockState(3);
                        lock.getSesameData().setLockState(3);
                        lock.getSesameData().save();
                        AnalyticsManager.getInstance().sendActionWithType(2, 1, usageTimeStamp, lock.getSesameData().getPermission(), false);
                    }
                }
                break;

                case 273: {
                    if (resultCode == 1) {
                        lock.getSesameData().save();
                    }
                }
                break;

                case 274: {
                    if (resultCode == 1) {
                        lock.getSesameData().save();
                    }
                }
                break;

                case 277: {
                    if (resultCode == 1) {
                        lock.getSesameData().save();
                    }
                }
                break;

                case 288: {
                    if (resultCode == 1) {
                        lock.getSesameData().save();
                        // Besides saving, this records the action time from the monotonic clock
                        // and schedules a status refresh.
                        lock.lastActionTime = SystemClock.elapsedRealtime();
                        lock.scheduleRefresh();
                    }
                }
                break;

                case 296: {
                    if (resultCode == 1) {
                        lock.getSesameData().save();
                    }
                }
                break;

                case 297: {
                    if (resultCode == 1) {
                        lock.getSesameData().save();
                    }
                }
                break;

                case 298: {
                    if (resultCode == 1) {
                        // The mask turns the signed status byte into 0 to 255 seconds. For
                        // example, a byte of -76 becomes 180 instead of a negative interval.
                        int second = statusByte & 0x000000FF;

                        lock.setAutoLockInterval(second);

                        lock.getSesameData().save();
                    }
                }
                break;

                case 321: {
                    if (resultCode == 1) {
                        lock.getSesameData().save();
                    }
                }
                break;
            }
        }

        // The result event is posted for every outcome. It carries the complete and success flags
        // so listeners can tell a failure from a finished command.
        GattEvent btEvent = new GattEvent(270, lockContext.deviceId);
        btEvent.setDevice(this.gattSession == null ? null : this.gattSession.gatt);
        btEvent.setResultCode(this.resultCode);
        btEvent.setCommand(this.command);
        btEvent.setCommandCode(this.command.code);
        btEvent.setComplete(this.complete);
        btEvent.setSuccess(this.success);
        btEvent.setStatusByte(this.statusByte);
        EventBus.getDefault().post(btEvent);

        if (lockContext != null && shouldDisconnect) {
            // The Bluetooth state is set before the one-second pause. wait releases the task's
            // lock during the pause, so other synchronized code on the task can run meanwhile.
            lockContext.setBtState(1);
            try {
                synchronized (this) {
                    wait(1000);
                }
                if (this.gattSession == null || this.gattSession.gatt == null) {
                    return;
                }

                BluetoothManager manager = BleManager.getInstance().bluetoothManager;
                BluetoothGatt gatt = this.gattSession.gatt;
                BluetoothDevice device = lockContext.btContext.device;
                if (gatt == null) {
                    return;
                }
                try {
                    // disconnect is only called when the manager reports the device as connecting
                    // or connected. Any exception during the check or the disconnect is ignored.
                    if ((manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTING)
                            || (manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)) {
                        gatt.disconnect();
                    }
                } catch (Exception e) {
                }
            } catch (Exception e5) {
            }
        }

    }

    private boolean writeNextPacket() {

        byte[] data;
        // Whether the lock's permission equals 2 is passed to the signer along with the code,
        // payload and lock.
        boolean PB_Active = lockContext.getSesameData().getPermission() == 2;
        data = PayloadFilter.signCommand(command.code, payload, lockContext, PB_Active);
        // The command is signed on every call, but only the first call copies it into
        // commandBuffer and resets the flags; later calls send from the buffer's current position.
        // If signing returns null on the first call, the buffer stays null and false is returned.
        if (pendingFirstSend && data != null) {
            commandBuffer = ByteBuffer.allocate(data.length);
            commandBuffer.put(data);
            commandBuffer.position(0);

            Logger.d(TAG, "doExecute[+], Command: " + command.commandName + ", raw: " + (commandBuffer == null ? "commandBuffer null" : HexUtils.toHexString(commandBuffer.array()) + ", length:" + data.length));

            complete = false;
            success = false;
            resultCode = 17;
            pendingFirstSend = false;
        }

        if (commandBuffer == null) {
            return false;
        }

        // one byte of every packet is the packet header,
        // which leaves at most 19 bytes of data payload per packet
        final byte[] partArray = new byte[Math.min(commandBuffer.remaining(), 19)];
        final ByteBuffer partBuffer = ByteBuffer.allocate(partArray.length + 1);

        // Packet types are 1 for the first packet, 2 for middle ones and 4 for the last. A 45-byte
        // command goes out as type 1 with 19 bytes, type 2 with 19, then type 4 with 7. A command
        // of 19 bytes or fewer fits one packet, whose type becomes 4 because nothing remains after
        // it.
        int packetType = (commandBuffer.position() == 0) ? 1 : 2;
        commandBuffer.get(partArray);

        if (commandBuffer.remaining() == 0) {
            packetType = 4;
            lastPacketSent = true;
        }

        partBuffer.put((byte) packetType);
        partBuffer.put(partArray);

        if (packetType == 1) {
            Logger.d(TAG, "doExecute[+], send first packet: " + HexUtils.toHexString(partBuffer.array()));
        } else if (packetType == 2) {
            Logger.d(TAG, "doExecute[+], send cont  packet: " + HexUtils.toHexString(partBuffer.array()));
        } else {
            Logger.d(TAG, "doExecute[+], send last  packet: " + HexUtils.toHexString(partBuffer.array()));
        }

        boolean writeStatus = false;
        try {
            // The return value reports whether the write was started. An exception here ends the
            // task as failed and returns false.
            gattSession.statusCharacteristic.setValue(partBuffer.array());
            writeStatus = gattSession.gatt.writeCharacteristic(gattSession.statusCharacteristic);
        } catch (Exception e) {
            this.success = false;
            this.complete = true;
        }
        return writeStatus;
    }

    private void checkILockStatus(StatusParser status) {
        if (status == null) {
            this.success = false;
            this.complete = true;
            return;
        }

        resultCode = status.statusCode;

        // Status 2 leaves the task open to wait for another reply, and the listed codes end it as
        // failed. Every other code, including 1, ends it as successful.
        switch (resultCode) {
            case 2:
                this.complete = false;
                this.success = false;
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 13:
            case 14:
            case 16:
                this.complete = true;
                this.success = false;
                break;

            default:
                this.complete = true;
                this.success = true;
                break;
        }
        Logger.e(TAG, "checkILockStatus[-] command: " + command.commandName + ", complete: " + this.complete + ", success: " + this.success);
    }
}
