/*
 * Base for an asynchronous API request: subclasses run it in execute and report the outcome
 * through onSuccess or onFailure, with a priority fixed at construction.
 */
package app.sesame;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;

public abstract class ApiCall {
    private int priority;

    public abstract void execute(ConnectionCallback<?> callback) throws DeadObjectException;

    public abstract void onFailure(Status status);

    public abstract void onSuccess(ApiResponse apiResponse, boolean flag);

    public ApiCall(int priority) {
        this.priority = priority;
    }

    /**
     * Builds a Status with code 8 from the exception's localized message. The message is prefixed
     * with the type name when the exception is a TransactionTooLargeException and the SDK check
     * passes.
     */
    private static Status toStatus(RemoteException remoteException) {
        StringBuilder stringBuilder = new StringBuilder();
        if (SdkVersionCheck.isNewerThanOrEqualToIcsMR1() && (remoteException instanceof TransactionTooLargeException)) {
            stringBuilder.append("TransactionTooLargeException: ");
        }
        stringBuilder.append(remoteException.getLocalizedMessage());
        return new Status(8, stringBuilder.toString());
    }
}
