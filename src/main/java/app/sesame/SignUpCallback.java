/*
 * Reports a sign-up result on EventBus as a ResultEvent tagged 1555. The constructor keeps the
 * username, password, email and phone it is given. When the pool rejects a parameter, onFailure
 * logs the username, email and phone. Each failure posts the errorCodeOf code and the exception
 * text. onSuccess posts success without passing on the user or the delivery details.
 */
package app.sesame;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;

public final class SignUpCallback implements SignUpHandler {
    private CognitoManager manager;
    private String username, password, email, phone;

    public SignUpCallback(CognitoManager manager, String username, String password, String email, String phone) {
        this.manager = manager;
        this.username = username;
        this.password = password;
        this.email = email;
        this.phone = phone;
    }

    @Override
    public void onSuccess(CognitoUser user, boolean signUpConfirmationState, CognitoUserCodeDeliveryDetails details) {
        // Sign-up was successful
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1555;
        resultEvent.success = true;
        EventBus.getDefault().post(resultEvent);
    }

    @Override
    public void onFailure(Exception e) {
        Logger.log("CognitoManager", "signUp onFailure: " + e.toString());
        // Only InvalidParameterException adds the submitted values to the log.
        if (e instanceof InvalidParameterException) {
            Logger.log("CognitoManager", "signUp onFailure: " + username + " " + email + " " + phone);
        }
        ResultEvent<Object> resultEvent = new ResultEvent<>();
        resultEvent.requestCode = 1555;
        resultEvent.success = false;
        // Uses the shared mapping, e.g. UsernameExistsException gives 1330, and a parameter
        // message mentioning email gives 1323.
        resultEvent.errorCode = CognitoManager.errorCodeOf(e);
        resultEvent.errorMessage = e.toString();
        EventBus.getDefault().post(resultEvent);
    }
}
