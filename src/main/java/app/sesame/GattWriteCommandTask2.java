/*
 * Sends one gateway command over Bluetooth GATT and collects its result as a task driven by GATT
 * events. execute builds the packet, encrypts it with AesGcmCipher unless the code is 797, and
 * writes it to the indicate characteristic. A successful write event starts a read of the status
 * characteristic. The parsed status then fails the task, completes it, or, for codes 771, 775 and
 * 797, starts a read of the ack characteristic. The ack value is decrypted, or kept raw for 797,
 * and handed to the shared GatewayDevice session, which also supplies the counter, flag bytes and
 * key. Timeouts re-read the status, and onComplete posts the final outcome on the event bus.
 */
package app.sesame;

import android.bluetooth.BluetoothGatt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class GattWriteCommandTask2 extends TaskHolder.CommandTask {
    private String logTag;
    private GatewayCommand request;
    private byte[] command;
    private GatewayDevice session;
    /**
     * Set true once the command write has been issued and cleared when the write event arrives;
     * both happen while holding the lock on this.
     */
    private boolean written;
    public GattHandles gatt;
    private String deviceAddress;
    /**
     * Last command result taken from the gateway status; it stays 0 if no status was parsed, and
     * onComplete reports it.
     */
    private int cmdResult;

    /**
     * code and commandName are copied from the request. The GATT handles come from the session;
     * without handles or a device, the task is marked failed and complete at once and
     * deviceAddress stays null.
     */
    public GattWriteCommandTask2(GatewayCommand request, byte[] command, GatewayDevice session) {
        super(3, 15000, "GATEWAY_CMD_TASK");
        this.logTag = "[GatewayGattWriteCmdCtx]";
        this.command = command;
        this.request = request;
        this.code = request.code;
        this.commandName = request.label;
        this.session = session;
        this.gatt = this.session.btContext;
        if (this.gatt == null || this.gatt.device == null) {
            this.success = false;
            this.complete = true;
        } else {
            this.deviceAddress = this.gatt.device.getAddress();
        }
    }

    /**
     * Builds, optionally encrypts and writes the command, returning whether writeCharacteristic
     * accepted it; the actual outcome arrives later as a 263 write event handled in onUpdate.
     */
    private boolean doExecute() {
        byte[] commandTransfer;
        boolean commandSent;

        commandTransfer = PayloadCipher.buildGatewayCommand(request.code, command, session);
        // Code 797 goes out exactly as PayloadCipher built it; every other code is encrypted, so a
        // null below means there was no status counter or a crypto exception occurred.
        if (request.code != 797)
            commandTransfer = encryptCommand(commandTransfer);

        if (commandTransfer == null) {
            Logger.info(logTag, "doExecute[+], command encrypt fail, complete command exec...");
            this.success = false;
            this.complete = true;
            return false;
        }

        Logger.info(logTag, "doExecute[+], command: " + request.label);
        Logger.info(logTag, "doExecute[+], commandTransfer: " + HexUtils.toHex(commandTransfer));

        commandSent = false;
        try {
            // setValue must come before writeCharacteristic, since the write sends whatever value
            // is currently stored on the characteristic.
            gatt.indicateCharacteristic.setValue(commandTransfer);
            commandSent = gatt.gatt.writeCharacteristic(gatt.indicateCharacteristic);
            // written is set while execute holds the lock on this, so the write handler in
            // onUpdate, which takes the same lock, cannot clear it before it is set.
            this.written = true;

            Logger.debug(logTag, "res: " + String.valueOf(commandSent));
        } catch (Exception exception) {
            this.success = false;
            this.complete = true;
            commandSent = false;
        }

        return commandSent;
    }

    /**
     * Returns the 4-byte counter followed by the AesGcmCipher output, or null when there is no
     * gateway status or any of the listed crypto exceptions is thrown.
     */
    private byte[] encryptCommand(byte[] command) {
        byte[] nonce, aad, key, cipherText, sig;

        // The 4-byte little-endian status counter is both the AAD and the leading bytes of the
        // nonce and of the sent packet; when status is null there is no counter and null is
        // returned, which the caller treats as an encrypt failure.
        aad = session.gatewayStatus == null ? null : ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(session.gatewayStatus.counter).array();
        if (aad == null)
            return null;

        // nonce: the 4-byte counter followed by the session flag bytes
        nonce = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .put(aad)
                .put(session.flagBytes)
                .array();

        // The key is the gateway password decoded from hex; decryptPacket derives the same key,
        // nonce layout and AAD, so both directions agree.
        key = HexUtils.fromHex(session.gatewayData.getGatewayPassword());
        try {
            sig = AesGcmCipher.encrypt(nonce, key, command, aad);

            // sig must be at most command.length + 8 bytes, or put throws BufferOverflowException;
            // a shorter output leaves zero bytes at the end.
            cipherText = ByteBuffer.allocate(4 + command.length + 8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .put(aad)
                    .put(sig)
                    .array();

            return cipherText;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reverses encryptCommand: the first 4 bytes are the counter, used as AAD and as the nonce
     * prefix, and the rest goes to AesGcmCipher.decrypt. It returns null on any listed crypto
     * exception. The packet needs at least 4 bytes, since copyOfRange throws when the end is
     * before index 4.
     */
    private byte[] decryptPacket(byte[] packet) {
        byte[] cipherText, nonce, aad, key, plainText;

        aad = Arrays.copyOf(packet, 4);
        Logger.debug(logTag, "aad: " + HexUtils.toHex(aad));
        cipherText = Arrays.copyOfRange(packet, 4, packet.length);
        Logger.debug(logTag, "cipherText: " + HexUtils.toHex(cipherText));
        // Same 7-byte nonce as encryptCommand: flagBytes longer than 3 bytes overflows the buffer,
        // and shorter leaves zero padding.
        nonce = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .put(aad)
                .put(session.flagBytes)
                .array();
        Logger.debug(logTag, "nonce: " + HexUtils.toHex(nonce));
        key = HexUtils.fromHex(session.gatewayData.getGatewayPassword());
        plainText = null;
        try {
            plainText = AesGcmCipher.decrypt(nonce, key, cipherText, aad);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        return plainText;
    }

    /**
     * Consumes the ack characteristic value after a successful read. 771 and 775 are decrypted and
     * passed to setAsciiName or parseSesameList. 797 is stored raw in responseBytes, matching its
     * unencrypted send. A failed decrypt clears success, and other codes do nothing.
     */
    private void handleReadGatewayPacketResult(int readPacketCode) {
        Logger.debug(logTag, "handleReadGatewayPacketResult[+], commandCode: " + String.valueOf(readPacketCode));
        byte[] packet;
        switch (readPacketCode) {
            case 771:
                Logger.debug(logTag, "handleReadGatewayPacketResult[+], value: " + HexUtils.toHex(session.btContext.ackCharacteristic.getValue()));
                packet = decryptPacket(session.btContext.ackCharacteristic.getValue());
                if (packet == null) {
                    this.success = false;
                    break;
                }
                session.setAsciiName(packet);
                break;

            case 775:
                Logger.debug(logTag, "handleReadGatewayPacketResult[+], value: " + HexUtils.toHex(session.btContext.ackCharacteristic.getValue()));
                packet = decryptPacket(session.btContext.ackCharacteristic.getValue());
                if (packet == null) {
                    this.success = false;
                    break;
                }
                session.parseSesameList(packet);
                break;

            case 797:
                Logger.debug(logTag, "handleReadGatewayPacketResult[+], value: " + HexUtils.toHex(session.btContext.ackCharacteristic.getValue()));
                session.responseBytes = session.btContext.ackCharacteristic.getValue();
                break;
        }
    }

    /**
     * Synchronized on this so the write and the written flag are in place before the 263 handler
     * in onUpdate, which locks the same object, can run.
     */
    @Override
    public final boolean execute() {
        synchronized (this) {
            return doExecute();
        }
    }

    @Override
    public final void onUpdate(Procedure.ProcedureEvent event) {
        boolean shouldHandle;

        // Handles only event codes 256 to 511, e.g. 262 >> 8 = 1 and 263 >> 8 = 1; other groups
        // are ignored. The cast below assumes every event in that range is a GattEvent.
        shouldHandle = (event.code >> 8 == 1);
        if (shouldHandle) {
            GattEvent gattEvent = (GattEvent) event;
            if (gatt == null) {
                this.success = false;
                this.complete = true;
                return;
            }
            switch (gattEvent.code) {
                // 262 is a characteristic read; which characteristic was read tells whether this
                // is the status check after the write or the final ack read.
                case 262:
                    boolean statusSuccess, cmdDone;

                    if (gattEvent.characteristic == gatt.statusCharacteristic) {
                        Logger.info(logTag, "doUpdate[+], EVT_GATT_CHARACTERISTIC_READ.");
                        this.success = false;
                        try {
                            // A parse or update failure fails and completes the task; otherwise
                            // session.gatewayStatus holds the fresh status read below.
                            session.updateStatus(Procedure.Result.parse(gattEvent.payload.value));
                            this.success = true;
                        } catch (Exception e) {
                            this.success = false;
                        }
                        if (!this.success) {
                            this.complete = true;
                            return;
                        } else {
                            Procedure.Result gwStatus = session.gatewayStatus;
                            statusSuccess = false;
                            cmdDone = true;
                            Logger.debug(logTag, "checkGatewayStatus[+]");
                            // With no gateway status on the session, the task ends as failed.
                            if (gwStatus == null) {
                                this.success = statusSuccess;
                                this.complete = cmdDone;
                                return;
                            } else {
                                statusSuccess = true;
                                Logger.debug("GatewayStatus", "getCommandResult[+] mCmdResult: " + String.valueOf(gwStatus.commandResult));
                                cmdResult = gwStatus.commandResult;
                                // Results -1 and 514 through 531 mark the command as rejected; any
                                // other value, e.g. 0, counts as accepted.
                                switch (cmdResult) {
                                    case -1:
                                    case 514:
                                    case 515:
                                    case 516:
                                    case 517:
                                    case 518:
                                    case 519:
                                    case 520:
                                    case 521:
                                    case 522:
                                    case 523:
                                    case 524:
                                    case 525:
                                    case 526:
                                    case 527:
                                    case 528:
                                    case 529:
                                    case 530:
                                    case 531:
                                        statusSuccess = false;
                                        break;
                                }

                                if (statusSuccess) {
                                    // Codes 771, 775 and 797 have a result packet, so the task
                                    // stays incomplete and waits for the ack read; other accepted
                                    // codes complete here with success.
                                    switch (request.code) {
                                        case 771:
                                        case 775:
                                        case 797:
                                            Logger.debug(logTag, "command result of gatt write sig is success, read packet now");
                                            // command accepted, read the result packet now
                                            gatt.gatt.readCharacteristic(gatt.ackCharacteristic);
                                            cmdDone = false;
                                            break;
                                    }
                                }

                                this.success = statusSuccess;
                                this.complete = cmdDone;
                                Logger.debug(logTag, "checkGatewayStatus[-] command: " + request.label + ", complete: " + String.valueOf(this.complete) + ", success: " + String.valueOf(this.success));
                                return;
                            }
                        }
                    } else {
                        // Ack read: each of the three codes ends the task, succeeding only with
                        // GATT_SUCCESS and, for 771 and 775, a packet that decrypts.
                        if (gattEvent.characteristic == gatt.ackCharacteristic) {
                            Logger.info(logTag, "doUpdate[+], EVT_GATT_CHARACTERISTIC_READ.");
                            switch (request.code) {
                                case 775:
                                    if (gattEvent.status == BluetoothGatt.GATT_SUCCESS) {
                                        // success is set before the handler so that a decrypt
                                        // failure inside it can reset success to false; for 797
                                        // nothing in the handler can fail, so success is set after
                                        // it.
                                        this.success = true;
                                        handleReadGatewayPacketResult(775);
                                    } else {
                                        this.success = false;
                                    }
                                    this.complete = true;
                                    Logger.info(logTag, "doUpdate[-], GW_GATT_CODE_GET_SESAME_LIST done, complete: " + String.valueOf(this.complete));
                                    break;
                                case 797:
                                    if (gattEvent.status == BluetoothGatt.GATT_SUCCESS) {
                                        handleReadGatewayPacketResult(797);
                                        this.success = true;
                                    } else {
                                        this.success = false;
                                    }
                                    this.complete = true;
                                    Logger.info(logTag, "doUpdate[-], GW_GATT_CODE_WRITE_SIG done, complete: " + String.valueOf(this.complete));
                                    break;
                                case 771:
                                    if (gattEvent.status == BluetoothGatt.GATT_SUCCESS) {
                                        this.success = true;
                                        handleReadGatewayPacketResult(771);
                                    } else {
                                        this.success = false;
                                    }
                                    this.complete = true;
                                    Logger.info(logTag, "doUpdate[-], GW_GATT_CODE_GET_SSID done, complete: " + String.valueOf(this.complete));
                                    break;
                            }
                        }
                    }
                    break;
                // 263 is the write event; only writes to the indicate characteristic matter, and a
                // successful one starts the status read that leads into the 262 branch.
                case 263:
                    if (gattEvent.characteristic == gatt.indicateCharacteristic) {
                        Logger.info(logTag, "doUpdate[+], EVT_GATT_CHARACTERISTIC_WRITE, status: " + gattEvent.status);
                        synchronized (this) {
                            if (gattEvent.status != BluetoothGatt.GATT_SUCCESS) {
                                this.success = false;
                                this.complete = true;
                            } else {
                                this.written = false;
                                try {
                                    gatt.gatt.readCharacteristic(gatt.statusCharacteristic);
                                } catch (Exception e) {
                                    this.success = false;
                                    this.complete = true;
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean onTimeout() {
        Logger.debug(logTag, "onTimeout[+] command: " + request.label + ", read gwStauts and wait again...");

        try {
            gatt.gatt.readCharacteristic(gatt.statusCharacteristic);
        } catch (Exception e) {
            this.success = false;
            this.complete = true;
        }
        return true;
    }

    @Override
    public final void onComplete() {
        Logger.debug(logTag, "onComplete[+], command: " + request.label);

        GattEvent gattEvent = new GattEvent(270, session.deviceId);
        gattEvent.gatt = gatt == null ? null : gatt.gatt;
        gattEvent.result = cmdResult;
        gattEvent.command = request;
        gattEvent.commandCode = request.code;
        gattEvent.complete = this.complete;
        gattEvent.success = this.success;
        EventBus.getInstance().post(gattEvent);
    }
}
