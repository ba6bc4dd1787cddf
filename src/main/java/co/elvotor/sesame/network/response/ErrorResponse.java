/*
 * Decodes an error reply, where code and lock_time default to 0 when absent. getErrorMessage may
 * return null, while getCHErrorMessage returns error or an empty string.
 */
package co.elvotor.sesame.network.response;

public class ErrorResponse {
    int code;
    String error;
    int lock_time;
    String message;

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getLockTime() {
        return lock_time;
    }

    public String getCHErrorMessage() {
        if (error == null) {
            return "";
        }
        return error;
    }
}
