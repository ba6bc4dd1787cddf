/*
 * Builds the message for one command and item, then splits it into framed packets for a Bluetooth
 * GATT write. The constructor packs a 6-bit command code and a 10-bit item code ahead of a default
 * payload and captures the session's GATT handles and bonding state. It then reads the opcode back
 * and builds a Procedure.SesameMessage from it. execute copies the message into a buffer and
 * starts doTx, which walks a three-state machine and recurses once per packet until the end state.
 */
package app.sesame;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final public class SesameV2CmdTask2 extends TaskHolder.CommandTask {

    private SesameConnection session;

    private CmdType cmdType;

    private ItemType item;

    private byte[] msgBytes;

    private boolean secureMode;

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic writeCharacteristic;

    private BluetoothGattCharacteristic notifyCharacteristic;

    private ByteBuffer buffer;

    /**
     * Moves only forward: start, then continue, then end; execute resets it so each run frames the
     * whole message again.
     */
    private int state = STATE_TX_START;

    private static final int STATE_TX_START = 0x00;
    private static final int STATE_TX_CONTINUE = 0x01;
    private static final int STATE_TX_END = 0x02;

    private String stateName() {
        switch (state) {
            case STATE_TX_START:
                return "STATE_TX_START";
            case STATE_TX_CONTINUE:
                return "STATE_TX_CONTINUE";
            case STATE_TX_END:
                return "STATE_TX_END";
            default:
                return "UNKNOWN_STATE";
        }
    }

    private boolean doWrite(byte segment[]) {
        Log.e("[SesameV2CmdCtx]", "[" + session.deviceName +"]doWrite[+] segment=" + HexUtils.toHex(segment));
        return false;
    }

    /**
     * Takes up to 19 bytes and prefixes one header byte, so every packet is at most 20 bytes. A
     * 45-byte non-secure message becomes 19 bytes with header 0x05, 19 with 0x02, then 7 with
     * 0x04, giving packets of 20, 20 and 8 bytes. A message of 19 bytes or fewer goes out as a
     * single packet with the start header and moves straight to the end state.
     */
    private boolean doTx() {
        int len = Math.min(buffer.remaining(), 19);
        byte payload[] = new byte[len];
        buffer.get(payload);

        ByteBuffer dataBuffer = ByteBuffer.allocate(len + 1);
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        int header = 0x00;

        Log.e("[SesameV2CmdCtx]", "[" + session.deviceName +"]doTx[+], tx state=" + stateName() + ", tx length=" + len + ", remain msg len=" + buffer.remaining());

        switch (state) {
            case STATE_TX_START:
                // Secure mode sets bit 0x02 on both the start header (0x07 versus 0x05) and the
                // end header (0x06 versus 0x04).
                header = secureMode ? 0x07 : 0x05;

                if (buffer.hasRemaining()) {
                    // send start packet
                    state = STATE_TX_CONTINUE;
                } else {
                    // send start-end packet
                    state = STATE_TX_END;
                }
                doWrite(dataBuffer.put((byte) header).put(payload).array());
                break;
            case STATE_TX_CONTINUE:
                if (buffer.hasRemaining()) {
                    // send cont packet
                    header = 0x02;
                } else {
                    // send end packet
                    state = STATE_TX_END;
                    header = secureMode ? 0x06 : 0x04;
                }
                doWrite(dataBuffer.put((byte) header).put(payload).array());
                break;
        }

        Log.e("[SesameV2CmdCtx]", "[" + session.deviceName +"]doTx[-], tx state=" + stateName() + ", tx header=" + Integer.toBinaryString(header));

        // Recursion depth equals the packet count, one call per chunk of up to 19 bytes.
        if (state < STATE_TX_END) {
            doTx();
        }
        return false;
    }

    @Override
    public final boolean execute() {

        session.startGattOperation();
        // The message built in the constructor; secureMode, from session.isBonded(), sets the
        // packet headers in doTx.
        buffer = ByteBuffer.allocate(msgBytes.length);
        buffer.put(msgBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // put left the position at the end; rewinding to 0 makes remaining() equal the message
        // length, otherwise doTx would find nothing left to send.
        buffer.position(0);
        state = STATE_TX_START;
        Log.e("[SesameV2CmdCtx]", "[" + session.deviceName +"]doExecute[+] msg len=" + buffer.remaining());
        doTx();
        return false;
    }

    @Override
    public final void onUpdate(Procedure.ProcedureEvent procedureEvent) {

        // Only event codes 0x100 to 0x1FF are treated as GATT events, and those must be GattEvent
        // instances for the cast to succeed.
        if ((procedureEvent.code >> 8) == 1) {
            // the comparison result is not used
            ((GattEvent) procedureEvent).address.contentEquals(session.deviceId);
        }
    }

    @Override
    public final boolean onTimeout() {
        return false;
    }

    @Override
    public final void onComplete() {

    }

    public SesameV2CmdTask2(SesameConnection linkedSession, CmdType cmd, ItemType item) {
        super(9, 15_000, "SESAME_V2_CMD_TASK");
        session = linkedSession;
        secureMode = session.isBonded();

        cmdType = cmd;
        this.item = item;
        gatt = linkedSession.btContext.gatt;
        writeCharacteristic = linkedSession.btContext.writeCharacteristic;
        notifyCharacteristic = linkedSession.btContext.notifyCharacteristic;

        // Only the low eight bits of the command code are logged; for CMD_READ, 2306 & 0xFF is 2,
        // printed as 10.
        Log.e("SesameV2CmdBuilder", "op code=" + Integer.toBinaryString(cmd.code & 0xFF));
        Log.e("SesameV2CmdBuilder", "item code=" + Integer.toBinaryString(item.code));
        BitBuffer opCode = new BitBuffer();
        // Two bytes hold exactly the 6-bit command code plus the 10-bit item code written next.
        opCode.buffer = ByteBuffer.allocate(2);
        opCode.position = 0;
        opCode.bitLength = 16;
        BitBuffer header = opCode.write(cmd.code, 6).write(item.code, 10);
        byte prevMsg[] = Payloads.defaultPayload();
        // The payload bit count is its byte length times eight, so a 4-byte payload appends 32
        // bits.
        BitBuffer message = header.writeBytes(prevMsg, prevMsg.length << 3);
        Log.e("SesameV2CmdBuilder", "msg=" + HexUtils.toHex(message.toBytes()));

        msgBytes = message.toBytes();

        // parse the built message back
        byte[] bytesData = msgBytes;
        if (bytesData != null) {
            BitBuffer reader = new BitBuffer();
            // An empty built message makes the constructor throw IllegalArgumentException.
            if (bytesData == null || bytesData.length == 0) {
                throw new IllegalArgumentException("bytesData should not be null or empty.");
            }
            reader.buffer = ByteBuffer.wrap(bytesData).order(ByteOrder.LITTLE_ENDIAN);
            reader.bitLength = bytesData.length << 3;
            int decodedOpCode = reader.read(6);
            // The logged length is the unread bit count, computed as remaining bytes times eight
            // minus bitPosition.
            Logger.log("SesameMessage", "opCode=" + Integer.toHexString(decodedOpCode) + ", len=" + ((reader.buffer.remaining() << 3) - reader.bitPosition));
            new Procedure.SesameMessage(decodedOpCode, reader);
        }
        Log.e("[SesameV2CmdCtx]", "msg=" + HexUtils.toHex(msgBytes));
    }
}
