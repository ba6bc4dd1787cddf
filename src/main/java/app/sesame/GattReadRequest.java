package app.sesame;

/**
 * Reads from the gateway: its status (type 1024) and the packet it leaves on the ack
 * characteristic (type 1026), such as its public key.
 */
public enum GattReadRequest {
    CMD_READ_GATEWAY_STATUS(1024),
    CMD_READ_GATEWAY_PACKET(1026);

    public final int type;
    public final int commandId;

    GattReadRequest(int type) {
        this.type = type;
        this.commandId = type;
    }
}
