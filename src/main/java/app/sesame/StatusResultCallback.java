/*
 * On a success Status, the finished result is pulled from the ResultSource and passed through the
 * Converter into the TaskCompletionSource. Otherwise ApiExceptionMapper turns the status into the
 * exception that fails the task. Either way the task is completed exactly once per onResult call.
 */
package app.sesame;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.TimeUnit;

/**
 * Sends a finished operation's outcome to a TaskCompletionSource, converting either the result or the failed
 * status.
 */
final class StatusResultCallback implements ResultSource.StatusCallback {
    private ResultSource client;
    private TaskCompletionSource callback;
    private Converter converter;
    private ApiExceptionMapper errorConverter;

    StatusResultCallback(ResultSource client, TaskCompletionSource callback, Converter converter, ApiExceptionMapper errorConverter) {
        this.client = client;
        this.callback = callback;
        this.converter = converter;
        this.errorConverter = errorConverter;
    }

    @Override
    public final void onResult(Status status) {
        if(status.isSuccess()) {
            // await is called with a zero timeout, so this relies on the result already being
            // available once a success status arrives.
            this.callback.setResult(this.converter.convert(this.client.await(0L, TimeUnit.MILLISECONDS)));
        }
        else {
            this.callback.setException(this.errorConverter.toApiException(status));
        }
    }
}
