/*
 * Mutable data holder extending Procedure.ProcedureEvent with connection, payload and text fields;
 * label and description start as empty strings, while the rest keep Java defaults.
 */
package app.sesame;

public final class ProtocolMessage extends Procedure.ProcedureEvent {
    public String host;
    public boolean secure;
    public byte flags;
    public Procedure.Decoder decoder;
    public String commandLog;
    public byte[] payload;
    public String label = "";
    public int port;
    public String name;
    public String description = "";
    public String token;

    public ProtocolMessage(int i) {
        super(i);
    }
}
