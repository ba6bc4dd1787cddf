/*
 * Immutable record that pairs an API call and its request code with the callback that waits for
 * its result.
 */
package app.sesame;

public final class PendingRequest {
    public final ApiCall owner;
    public final int requestCode;
    public final ApiCallback<?> callback;

    public PendingRequest(ApiCall owner, int requestCode, ApiCallback<?> callback) {
        this.owner = owner;
        this.requestCode = requestCode;
        this.callback = callback;
    }
}
