/*
 * Writes three kinds of info lines under the "LoginLogger" tag. A login start is built from a
 * permission request, and a free-form event is keyed by auth id. A completion line appends the
 * result code and the extras, and adds the result extras and the exception only when they are
 * non-null. The application id given at construction prefixes the start and completion lines.
 */
package app.sesame;

import android.content.Context;

import java.util.Map;

/**
 * Records the start and the outcome of each Facebook login in the app's log.
 */
final class LoginLogger {
    private final String applicationId;

    LoginLogger(Context context, String applicationId) {
        this.applicationId = applicationId;
    }

    void logStart(PermissionContract.PermissionRequest request) {
        Logger.info("LoginLogger", "fb_mobile_login_start app=" + applicationId + " auth=" + request.authId
                + " permissions=" + request.permissions + " rerequest=" + request.isRerequest);
    }

    void logEvent(String eventName, String message, String authId) {
        Logger.info("LoginLogger", eventName + " auth=" + authId + ": " + message);
    }

    void logCompletion(String authId, Map<String, String> extras, PermissionContract.Result.Code result,
                       Map<String, String> resultExtras, Exception exception) {
        Logger.info("LoginLogger", "fb_mobile_login_complete app=" + applicationId + " auth=" + authId
                + " result=" + result + " " + extras + (resultExtras == null ? "" : " " + resultExtras)
                + (exception == null ? "" : " error=" + exception));
    }
}
