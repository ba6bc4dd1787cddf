package app.sesame;

/**
 * Outcome of one asynchronous action (connecting, binding, renaming, sharing keys ...), posted
 * under the action's event code when it is done.
 */
public class ConnectResultEvent extends Procedure.ProcedureEvent {
    public boolean success;
    public String deviceId;
    public String deviceName;
    public String gatewayId;
    public String sesameId;
    /** The step that failed. */
    public int step;
    public int errorCode;
    public String errorMessage;
    public int retriesLeft;
    public int logCount;
    public String commandType;

    public ConnectResultEvent(int code) {
        super(code);
    }
}
