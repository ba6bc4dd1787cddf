package app.sesame;

/**
 * Receives a typed result once an API call finishes.
 */
public interface ResultCallback2<R extends ApiResult> {
    void onResult(R r);
}
