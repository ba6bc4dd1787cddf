/*
 * Reports the result of confirming a sign-up code, as started by CognitoManager.confirmSignUp, on
 * EventBus as a ResultEvent tagged 1556. Failures are logged and also carry the errorCodeOf code
 * and the exception text.
 */
package app.sesame;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;

public final class ConfirmSignUpCallback implements GenericHandler {
    private CognitoManager manager;

    public ConfirmSignUpCallback(CognitoManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess() {
        // Confirm was successful
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1556;
        resultEvent.success = true;
        EventBus.getDefault().post(resultEvent);
    }

    @Override
    public void onFailure(Exception e) {
        Logger.log("CognitoManager", "confirmSignUp onFailure: " + e.toString());
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1556;
        resultEvent.success = false;
        // Uses the shared mapping, e.g. a CodeMismatchException gives 1327 and an
        // ExpiredCodeException gives 1328.
        resultEvent.errorCode = CognitoManager.errorCodeOf(e);
        resultEvent.errorMessage = e.toString();
        EventBus.getDefault().post(resultEvent);
    }
}
