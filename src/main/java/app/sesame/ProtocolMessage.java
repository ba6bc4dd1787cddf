package app.sesame;

public final class ProtocolMessage extends Procedures.ProcedureEvent {
    public String host;
    public boolean secure;
    public byte flags;
    public Procedures.Decoder decoder;
    public byte[] payload;
    /**
     * Label and description default to empty strings rather than null; other reference fields
     * start null.
     */
    public String label = "";
    public int port;
    public String name;
    public String description = "";
    public String token;

    public ProtocolMessage(int i) {
        super(i);
    }
}
