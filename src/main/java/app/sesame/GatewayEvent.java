package app.sesame;

/**
 * A change on one gateway (1793-1796), naming the gateway by its id.
 */
public class GatewayEvent extends Procedure.ProcedureEvent {
    public String gatewayId;

    public GatewayEvent(int code, String gatewayId) {
        super(code);
        this.gatewayId = gatewayId;
    }
}
