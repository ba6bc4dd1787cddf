package app.sesame;

/**
 * Bodies of the second lock generation's messages.
 */
final class Payloads {

    /**
     * A message with no body of its own, such as a read, carries no bytes after its header.
     */
    static byte[] defaultPayload() {
        return new byte[0];
    }
}
