package app.sesame;

/**
 * Values a lock reports through the gateway.
 */
public final class MqttPayloads {

    /**
     * The lock's info block: flags, whether it is connected to the gateway, its sequence number,
     * its clock (seconds) and its status.
     */
    public static final class SesameInfo {
        public byte flags;
        public boolean connected;
        public int sequence;
        public int timestamp;
        public int status;
    }
}
