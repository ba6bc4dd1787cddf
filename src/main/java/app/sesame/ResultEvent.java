package app.sesame;

/**
 * Outcome of a server or sign-in request (event type 769), tagged with the request's code.
 */
public class ResultEvent<T> extends Procedure.ProcedureEvent {
    public int requestCode;
    public boolean success;
    public int errorCode;
    public String errorMessage;
    public T result;
    public String requestInfo;

    public ResultEvent() {
        super(769);
    }
}
