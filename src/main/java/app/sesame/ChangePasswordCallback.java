/*
 * Reports the outcome of a password change on EventBus as a ResultEvent tagged 1554. A success
 * carries only the flag. A failure is logged and also carries the errorCodeOf code and the
 * exception text.
 */
package app.sesame;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;

public final class ChangePasswordCallback implements GenericHandler {

    private CognitoManager manager;

    public ChangePasswordCallback(CognitoManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess() {
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1554;
        resultEvent.success = true;
        EventBus.getDefault().post(resultEvent);
    }

    @Override
    public void onFailure(Exception e) {
        // Change password failed
        Logger.log("CognitoManager", "changePassword onFailure: " + e.toString());
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1554;
        resultEvent.success = false;
        // Uses the shared mapping, e.g. an InvalidPasswordException without the security-reasons
        // message gives 1316.
        resultEvent.errorCode = CognitoManager.errorCodeOf(e);
        resultEvent.errorMessage = e.toString();
        EventBus.getDefault().post(resultEvent);
    }
}
