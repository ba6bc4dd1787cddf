/*
 * Handles the pool's forgot-password flow for CognitoManager.forgetPassword in two events posted
 * on EventBus. getResetCode posts 1552 with the SDK continuation as result, so a subscriber can
 * set the new password and mailed code on it and resume it. onSuccess then posts 1553. A failure
 * is reported under 1552, not 1553, and carries the errorCodeOf code and the exception text.
 */
package app.sesame;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;

public final class ForgotPasswordCallback implements ForgotPasswordHandler {

    private CognitoManager manager;

    public ForgotPasswordCallback(CognitoManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess() {
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1553;
        resultEvent.success = true;
        EventBus.getDefault().post(resultEvent);
    }

    @Override
    public void getResetCode(ForgotPasswordContinuation continuation) {
        // Hand the continuation to the subscriber
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1552;
        resultEvent.success = true;
        resultEvent.result = continuation;
        EventBus.getDefault().post(resultEvent);
    }

    @Override
    public void onFailure(Exception e) {
        Logger.log("CognitoManager", "forgetPassword onFailure: " + e.toString());
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        // A failure at either step, such as a wrong code after the continuation resumes, is
        // reported under this code; e.g. UserNotFoundException maps to 1320.
        resultEvent.requestCode = 1552;
        resultEvent.success = false;
        resultEvent.errorCode = CognitoManager.errorCodeOf(e);
        resultEvent.errorMessage = e.toString();
        EventBus.getDefault().post(resultEvent);
    }
}
