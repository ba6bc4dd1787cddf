/*
 * Generic ProcedureContext that also carries a SesameDevice2 header and a GattHandles connection.
 */
package app.sesame;

public final class TypedMessage<T> extends Procedure.ProcedureContext<T> {
    public TypedMessage(int i) {
        super(i);
    }
    public SesameDevice2 header;
    public GattHandles connection;

}
