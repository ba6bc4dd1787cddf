/*
 * Binds a new gateway by alternating server calls through GatewayManager with GATT commands to the
 * device. onStepStarted issues each step's request. onStepCompleted receives events, matches them
 * by event code, request or command code, and device address, and then sets success and done on
 * the RequestPayload. Key material flows forward through the payload's attributes: the gateway
 * packet, a Curve25519 shared secret and derived owner key, a server signature written to the
 * gateway, and the gateway's reply checked by the server. onSuccess and onFail end the run by
 * posting a ConnectResultEvent on the EventBus.
 */
package co.elvotor.sesame.procedure.handler.gateway;

import co.elvotor.sesame.network.response.SigResponse;

import de.welrovel.ecdh_curve25519.ECDHCurve25519;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;

import app.sesame.AesGcmCipher;
import app.sesame.ConnectResultEvent;
import app.sesame.SesameManager;
import app.sesame.EventBus;
import app.sesame.RequestPayload;
import app.sesame.GattEvent;
import app.sesame.GattReadRequest;
import app.sesame.GatewayCommand;
import app.sesame.GatewayManager;
import app.sesame.HexUtils;
import app.sesame.Logger;
import app.sesame.Procedure;
import app.sesame.ProcedureHandler;
import app.sesame.ResultEvent;
import app.sesame.StateLabels;

/**
 * Drives the seven-step binding of a new gateway. A step finishes by setting done on the
 * RequestPayload. Success and failure are recorded in success, and errorCode/errorMessage are kept
 * for the cancel report. Steps share data through gattCommand.attributes, so the order of the
 * steps array matters.
 */
public class BindNewGatewayHandler
        extends ProcedureHandler {
    /**
     * Created on the first getInstance call and shared afterwards, so every binding uses the same
     * errorCode and errorMessage fields below.
     */
    private static BindNewGatewayHandler sInstance;
    /**
     * Step names are the switch keys in onStepStarted and onStepCompleted, so renaming an entry
     * without its cases sends that step to default, where nothing happens. Four entries pass 10000
     * as a second argument; unregister, rename and nickname use the one-argument constructor.
     */
    private Procedure.ProcedureStep[] steps = {new Procedure.ProcedureStep("HTTP_REQUEST_UNREGISTER_GATEWAY"),
            new Procedure.ProcedureStep("GATT_SEND_READ_CMD_READ_PSRB", 10000),
            new Procedure.ProcedureStep("HTTP_REQUEST_SIG1_WITH_ID", 10000),
            new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_WRITE_SIG", 10000),
            new Procedure.ProcedureStep("HTTP_VERIFY_SIG2_WITH_ID", 10000),
            new Procedure.ProcedureStep("HTTP_REQUEST_RENAME_GATEWAY_WITH_ID"),
            new Procedure.ProcedureStep("GATT_SEND_WRITE_CMD_SET_NICK_NAME")};


    /**
     * Private so that instances come only from getInstance.
     */
    private BindNewGatewayHandler() {
    }

    public static BindNewGatewayHandler getInstance() {

        if (sInstance == null) {
            sInstance = new BindNewGatewayHandler();
        }
        return sInstance;
    }

    /**
     * Reset at the start of each step, to 1317 for the HTTP steps and 1297 for the GATT steps. It
     * is replaced by the server's errorCode when an HTTP result reports failure, and onFail
     * reports whichever value was written last.
     */
    private int errorCode;
    /**
     * Set only from a failed HTTP ResultEvent; the GATT steps never assign it.
     */
    private String errorMessage;

    @Override
    public final Procedure.ProcedureStep[] getProcedures() {
        return steps;
    }

    @Override
    public final void onStepStarted(int step, final Procedure.ProcedureContext context) {
        // The context must be a RequestPayload; any other ProcedureContext type throws
        // ClassCastException on this cast.
        RequestPayload gattCommand = (RequestPayload) context;

        String stepName = "";
        // An out-of-range step index is caught and leaves stepName empty, which matches no case,
        // so the call does nothing.
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
        }
        switch (stepName) {
            case "HTTP_REQUEST_UNREGISTER_GATEWAY": {
                errorCode = 1317;
                synchronized (gattCommand) {
                    // An unregister request is sent only when the stored permission is 0, and its
                    // result (requestCode 1542) ends the step in onStepCompleted. Any other
                    // permission completes the step at once as a success, so binding goes on
                    // without an unregister call.
                    if (gattCommand.attributes.gatewayData.getPermission() == 0) {
                        // The manager singleton is created on demand before each static call, and
                        // later steps repeat this pattern.
                        if (GatewayManager.instance == null) {
                            GatewayManager.instance = new GatewayManager();
                        }
                        GatewayManager.unregisterGateway(gattCommand.attributes.hardwareId);

                    } else {
                        gattCommand.success = true;
                        gattCommand.done = true;
                    }
                }
                break;
            }

            case "GATT_SEND_READ_CMD_READ_PSRB": {
                errorCode = 1297;
                synchronized (gattCommand) {
                    // The reply arrives as GATT event 271 with command code 1026. onStepCompleted
                    // sends this read again after a failed read, or while permission is none.
                    gattCommand.attributes.sendGattReadCommand(GattReadRequest.CMD_READ_GATEWAY_PACKET);
                }
                break;
            }

            case "HTTP_REQUEST_SIG1_WITH_ID": {
                errorCode = 1317;
                synchronized (gattCommand) {
                    // deviceIdBytes and randomToken must already be set in attributes before this
                    // step.
                    String gatewayAddress = HexUtils.toHex(gattCommand.attributes.deviceIdBytes);
                    String gatewayRandomToken = HexUtils.toHex(gattCommand.attributes.randomToken);
                    // A new salt is made on each attempt and kept in extraBytes. The server
                    // receives it here as hex, and step 4 writes the same bytes to the gateway.
                    gattCommand.attributes.extraBytes = AesGcmCipher.generateSalt();
                    String salt = HexUtils.toHex(gattCommand.attributes.extraBytes);
                    // fresh app key pair; the shared secret is made with the gateway's public key
                    byte[] appSecretKey = ECDHCurve25519.generate_secret_key(new SecureRandom());
                    // The app public key goes into commandBytes and the shared secret into
                    // payloadBytes. The app secret key lives only in this local and is not stored.
                    // commandBytes is written to the gateway in step 4, so the gateway can compute
                    // the same secret.
                    gattCommand.attributes.commandBytes = ECDHCurve25519.generate_public_key(appSecretKey);
                    // attributes.publicKey must hold the gateway's Curve25519 public key before
                    // this step runs.
                    gattCommand.attributes.payloadBytes = ECDHCurve25519.generate_shared_secret(appSecretKey, gattCommand.attributes.publicKey);
                    Logger.d("Gateway", "appPublicKey: " + HexUtils.toHex(gattCommand.attributes.commandBytes));

                    String appPublicKey = HexUtils.toHex(gattCommand.attributes.commandBytes);

                    synchronized (gattCommand.attributes) {
                        byte[] b = "16 byte owner key".getBytes();

                        // The owner key is derived from the shared secret with the salt and the
                        // info bytes above. Its hex form is saved as the gateway password, which
                        // step 5 sends to the server.
                        byte[] mOwnerKey = AesGcmCipher.deriveKey(gattCommand.attributes.payloadBytes, gattCommand.attributes.extraBytes, b);
                        Logger.d("Gateway", "deriveOwnerKey[+], info: " + HexUtils.toHex(b));
                        Logger.d("Gateway", "deriveOwnerKey[+], mOwnerKey len: " + mOwnerKey.length);
                        gattCommand.attributes.gatewayData.setGatewayPassword(HexUtils.toHex(mOwnerKey));
                        gattCommand.attributes.gatewayData.save();
                    }

                    Logger.d(tag, "gatewayAddress: " + gatewayAddress + " ,len: " + gattCommand.attributes.deviceIdBytes.length);
                    Logger.d(tag, "gatewayRandomToken: " + gatewayRandomToken + " ,len: " + gattCommand.attributes.randomToken.length);
                    Logger.d(tag, "salt: " + salt + " ,len: " + gattCommand.attributes.extraBytes.length);
                    Logger.d(tag, "appPublicKey: " + appPublicKey + " ,len: " + gattCommand.attributes.commandBytes.length);
                    Logger.d(tag, "owner key ,len: " + gattCommand.attributes.gatewayData.getGatewayPassword().length());


                    if (GatewayManager.instance == null) {
                        GatewayManager.instance = new GatewayManager();
                    }
                    // The reply, with requestCode 1536, carries the signature that onStepCompleted
                    // stores in gattCommand.name for step 4.
                    GatewayManager.requestSig1(gatewayAddress, gatewayRandomToken, salt, appPublicKey);


                }
                break;
            }

            case "GATT_SEND_WRITE_CMD_WRITE_SIG": {
                errorCode = 1297;
                synchronized (gattCommand) {

                    Logger.d(tag, "sig: " + gattCommand.name + " ,len: " + HexUtils.fromHex(gattCommand.name).length);
                    Logger.d(tag, "public key: " + (HexUtils.toHex(gattCommand.attributes.commandBytes)) + " ,len: " + gattCommand.attributes.commandBytes.length);
                    Logger.d(tag, "salt: " + HexUtils.toHex(gattCommand.attributes.extraBytes) + " ,len: " + gattCommand.attributes.extraBytes.length);


                    // sig, app public key and salt, 32 bytes each
                    ByteBuffer buffer = ByteBuffer.allocate(32 * 3);
                    // Byte order has no effect when putting byte arrays, so the layout is simply
                    // signature, app public key, salt. If the three arrays total more than 96
                    // bytes, put throws BufferOverflowException; if they total fewer, the tail
                    // stays zero.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // gattCommand.name holds the hex signature from step 3, decoded back to bytes
                    // here.
                    buffer.put(HexUtils.fromHex(gattCommand.name));
                    buffer.put(gattCommand.attributes.commandBytes);
                    buffer.put(gattCommand.attributes.extraBytes);

                    // The step completes on GATT event 270 with command code 797.
                    gattCommand.attributes.sendGattWriteCommand(GatewayCommand.CMD_WRITE_SIG, buffer.array());
                }
                break;
            }

            case "HTTP_VERIFY_SIG2_WITH_ID": {
                errorCode = 1317;
                synchronized (gattCommand) {
                    String gatewayAddress = HexUtils.toHex(gattCommand.attributes.deviceIdBytes);
                    // The hex owner key saved in step 3.
                    String ownerKey = gattCommand.attributes.gatewayData.getGatewayPassword();
                    // responseBytes holds the value logged as sig2 when the signature write
                    // completes. The server checks it, and its result arrives with requestCode
                    // 1537.
                    String sig2 = HexUtils.toHex(gattCommand.attributes.responseBytes);

                    Logger.d(tag, "gatewayAddress: " + gatewayAddress + " ,len: " + gattCommand.attributes.deviceIdBytes.length);
                    Logger.d(tag, "ownerKey ,len: " + gattCommand.attributes.deviceIdBytes.length);
                    Logger.d(tag, "sig2: " + sig2 + " ,len: " + gattCommand.attributes.randomToken.length);

                    if (GatewayManager.instance == null) {
                        GatewayManager.instance = new GatewayManager();
                    }
                    GatewayManager.verifySig2WithId(gatewayAddress, ownerKey, sig2);


                }
                break;
            }

            case "HTTP_REQUEST_RENAME_GATEWAY_WITH_ID": {
                errorCode = 1317;
                synchronized (gattCommand) {
                    if (GatewayManager.instance == null) {
                        GatewayManager.instance = new GatewayManager();
                    }
                    // The server rename uses hardwareId and the label. The result with requestCode
                    // 1540 ends the step, and only on success is the name saved locally.
                    GatewayManager.renameGatewayWithId(gattCommand.attributes.hardwareId, gattCommand.label);
                }
                break;
            }

            case "GATT_SEND_WRITE_CMD_SET_NICK_NAME": {
                errorCode = 1317;
                errorCode = 1297;
                synchronized (gattCommand) {
                    // Models for which isSupportedModel is false skip the GATT write and complete
                    // this step as a success.
                    if (gattCommand.attributes.isSupportedModel()) {
                        byte[] referenceBytes = gattCommand.label.getBytes();
                        // copyOf truncates or zero-pads the label's default-charset bytes to
                        // exactly 33. For example, "Door" gives 4 bytes followed by 29 zeros, and
                        // a 40-byte label loses its last 7 bytes, which can split a multibyte
                        // character.
                        byte[] safeBytes = Arrays.copyOf(referenceBytes, 33);
                        // The buffer is the same size as safeBytes, so put fills it exactly; byte
                        // order again has no effect.
                        ByteBuffer bufferNickName = ByteBuffer.allocate(33);
                        bufferNickName.order(ByteOrder.LITTLE_ENDIAN);
                        bufferNickName.put(safeBytes);
                        // The step completes on GATT event 270 with command code 778.
                        gattCommand.attributes.sendGattWriteCommand(GatewayCommand.CMD_SET_NICK_NAME, bufferNickName.array());
                    } else {
                        // nick name not supported
                        gattCommand.success = true;
                        gattCommand.done = true;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void onStepCompleted(int step, final Procedure.ProcedureContext context, Procedure.ProcedureEvent event) {
        RequestPayload gattCommand = (RequestPayload) context;
        ResultEvent resultEvent = null;
        GattEvent gattEvent = null;
        // Events are sorted by code before any step logic runs. The listed GATT codes are cast to
        // GattEvent, 769 is cast to ResultEvent, and every other code returns immediately.
        switch (event.code) {
            case 260:
            case 261:
            case 264:
            case 265:
            case 269:
            case 270:
            case 271: {
                gattEvent = (GattEvent) event;
                break;
            }

            case 769:
                resultEvent = (ResultEvent) event;
                break;

            default:
                return;
        }

        // GATT events whose address differs from this payload's deviceId are dropped, so another
        // device's events cannot complete this step. Result events are not filtered by address.
        if (gattEvent != null && (!gattEvent.address.contentEquals(gattCommand.attributes.deviceId))) {
            return;
        }

        String stepName = "";
        try {
            stepName = getProcedures()[step].name;
        } catch (Exception e) {
        }
        switch (stepName) {
            case "HTTP_REQUEST_UNREGISTER_GATEWAY":
                // Each HTTP step matches its own requestCode, so results of other requests that
                // arrive during the step are ignored.
                if (resultEvent != null && event.code == 769 && resultEvent.requestCode == 1542) {
                    synchronized (gattCommand) {
                        // On success, permission becomes -1, the stored gateway id is cleared and
                        // ConnectResultEvent 1297 is posted. On failure, the server's code and
                        // message are kept for onFail. Either way, done ends the step.
                        if (resultEvent.success) {
                            gattCommand.success = true;
                            gattCommand.attributes.gatewayData.setPermission(-1);
                            gattCommand.attributes.gatewayData.save();
                            if (SesameManager.instance == null) {
                                SesameManager.instance = new SesameManager();
                            }
                            SesameManager.clearGatewayId(gattCommand.attributes.deviceId);
                            ConnectResultEvent connectResultEvent = new ConnectResultEvent(1297);
                            connectResultEvent.success = true;
                            connectResultEvent.deviceId = gattCommand.attributes.deviceId;
                            EventBus.getInstance().post(connectResultEvent);
                        } else {
                            errorCode = resultEvent.errorCode;
                            gattCommand.success = false;
                            errorMessage = resultEvent.errorMessage;
                        }
                        gattCommand.done = true;

                    }
                }
                break;

            case "GATT_SEND_READ_CMD_READ_PSRB":
                // Only event 271 with command code 1026 is handled here; any other GATT event
                // leaves the step waiting.
                if (gattEvent != null && gattEvent.code == 271) {
                    if (gattEvent.commandCode == 1026) {
                        synchronized (gattCommand) {
                            if (gattEvent.success) {
                                Logger.i(tag, "handleGattSendCmdReadGatewayPacket4PsrbResult[+], status: " + StateLabels.gattStatusName(gattEvent.status) + ", value: " + HexUtils.toHex(gattEvent.characteristic.getValue()) + ", len: " + gattEvent.characteristic.getValue().length);

                                // With any permission other than none, the packet is parsed for
                                // the gateway keys and the parse result becomes the step's
                                // outcome. With permission none, nothing is parsed and the read is
                                // sent again.
                                if (!gattCommand.attributes.isPermissionNone()) {
                                    boolean res = gattCommand.attributes.parseGatewayKeys(gattEvent.characteristic.getValue());
                                    gattCommand.success = res;
                                    gattCommand.done = true;
                                } else {
                                    Logger.i(tag, "handleGattSendCmdReadGatewayPacket4PsrbResult[+], res: false, read again...");
                                    gattCommand.attributes.sendGattReadCommand(GattReadRequest.CMD_READ_GATEWAY_PACKET);

                                }
                            } else {
                                // A failed read is retried with the same command without ending
                                // the step.
                                Logger.d(tag, "handleGattSendCmdReadGatewayPacket4PsrbResult[+], fail, read again..., value: " + HexUtils.toHex(gattEvent.characteristic.getValue()) + ", len: " + gattEvent.characteristic.getValue().length);
                                gattCommand.attributes.sendGattReadCommand(GattReadRequest.CMD_READ_GATEWAY_PACKET);

                            }
                        }
                    }
                }
                break;

            case "HTTP_REQUEST_SIG1_WITH_ID": {
                if (resultEvent != null && resultEvent.code == 769 && resultEvent.requestCode == 1536) {

                    Logger.i(tag, "handleHttpRequestSig1Result[+], commandSuccess:" + resultEvent.success);
                    synchronized (gattCommand) {
                        // A successful result with a non-null signature stores that signature in
                        // name for step 4.
                        if (resultEvent.success && resultEvent.result != null) {
                            if (((SigResponse) resultEvent.result).getSig() != null) {
                                gattCommand.success = true;
                                gattCommand.name = ((SigResponse) resultEvent.result).getSig();

                                Logger.d(tag, "sig: " + gattCommand.name);

                            }
                        } else {
                            errorCode = resultEvent.errorCode;
                            gattCommand.success = false;
                            errorMessage = resultEvent.errorMessage;
                        }
                        // done is set for every 1536 result, so the step ends even when the
                        // response carries no signature.
                        gattCommand.done = true;
                    }


                }
                break;
            }

            case "GATT_SEND_WRITE_CMD_WRITE_SIG": {
                if (gattEvent != null && gattEvent.code == 270) {

                    if (gattEvent.commandCode == 797) {
                        Logger.i(tag, "handleGattSendWriteCmdGatewayFormatResult[+], commandSuccess: " + gattEvent.success + ", result: " + gattEvent.result);
                        Logger.d(tag, "handleGattSendWriteCmdGatewayFormatResult[+], sig2: " + HexUtils.toHex(gattCommand.attributes.responseBytes));
                        synchronized (gattCommand) {
                            // success is set only when the write succeeded, while done is set for
                            // any 797 completion.
                            if (gattEvent.success) {
                                gattCommand.success = true;
                            }
                            gattCommand.done = true;
                        }
                    }
                }
                break;
            }

            case "HTTP_VERIFY_SIG2_WITH_ID": {
                if (resultEvent != null && resultEvent.code == 769 && resultEvent.requestCode == 1537) {
                    Logger.i(tag, "handleHttpVerySig2Result[+], commandSuccess: " + resultEvent.success);
                    synchronized (gattCommand) {
                        // Verification counts as success only when the result object is non-null
                        // as well as flagged successful.
                        if (resultEvent.success && resultEvent.result != null) {
                            gattCommand.success = true;
                        } else {
                            errorCode = resultEvent.errorCode;
                            gattCommand.success = false;
                            errorMessage = resultEvent.errorMessage;
                        }
                        gattCommand.done = true;
                    }


                }
                break;
            }

            case "HTTP_REQUEST_RENAME_GATEWAY_WITH_ID": {
                if (resultEvent != null && resultEvent.code == 769 && resultEvent.requestCode == 1540) {
                    synchronized (gattCommand) {
                        if (resultEvent.success) {
                            gattCommand.success = true;
                            // The local record takes the new label only after the server accepts
                            // the rename.
                            gattCommand.attributes.gatewayData.setGatewayName(gattCommand.label);
                            gattCommand.attributes.gatewayData.save();
                        } else {
                            errorCode = resultEvent.errorCode;
                            gattCommand.success = false;
                            errorMessage = resultEvent.errorMessage;
                        }
                        gattCommand.done = true;
                    }
                }
                break;
            }

            case "GATT_SEND_WRITE_CMD_SET_NICK_NAME": {
                if (gattEvent != null && (event.code == 270)) {
                    // Only command 778 completes this step. Other commands on event 270 leave it
                    // waiting.
                    if (gattEvent.commandCode == 778) {
                        // Any 778 completion ends the step as a success; the event's own success
                        // flag is not checked.
                        synchronized (gattCommand) {
                            gattCommand.success = true;
                            gattCommand.done = true;
                        }
                    }
                }
                break;
            }

            default:
                break;
        }

    }

    @Override
    public final void onSuccess(final Procedure.ProcedureContext context) {
        Logger.i(tag, "onSuccess[+], EVT_ASYNC_ACTION_BIND_NEW_GATEWAY_DONE.");
        RequestPayload gattCommand = (RequestPayload) context;
        // Sets the password flag, sets permission 0 on the saved gateway record and posts
        // ConnectResultEvent 1292 with success. Step 1 checks for permission 0, so binding this
        // gateway again starts with an unregister request.
        gattCommand.attributes.passwordSet = true;
        gattCommand.attributes.gatewayData.setPermission(0);
        gattCommand.attributes.gatewayData.save();
        ConnectResultEvent connectResultEvent = new ConnectResultEvent(1292);
        connectResultEvent.success = true;
        connectResultEvent.deviceId = gattCommand.attributes.deviceId;
        EventBus.getInstance().post(connectResultEvent);
    }


    @Override
    public final void onFail(int step, final Procedure.ProcedureContext context) {
        Logger.d(tag, "onFail[+], EVT_ASYNC_ACTION_BIND_NEW_GATEWAY_DONE, step: " + getProcedures()[step].name);
        // Posts the same event code 1292 as onSuccess, but with success false, the failing step
        // index, and the most recent errorCode and errorMessage.
        ConnectResultEvent connectResultEvent = new ConnectResultEvent(1292);
        connectResultEvent.success = false;
        connectResultEvent.step = step;
        connectResultEvent.errorCode = errorCode;
        connectResultEvent.errorMessage = errorMessage;
        EventBus.getInstance().post(connectResultEvent);
    }
}
