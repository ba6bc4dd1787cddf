/*
 * Pins the integer codes that CognitoManager.errorCodeOf returns for each failure the sign-in
 * flows can meet. Each assertion hands one exception to the static method and compares the exact
 * number, so renumbering any branch of the mapping breaks this test.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.cognitoidentity.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;
import com.amazonaws.services.cognitoidentityprovider.model.UserLambdaValidationException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import java.net.UnknownHostException;

import org.junit.Test;

public class CognitoManagerErrorCodeTest {
    @Test
    public void eachCognitoExceptionGivesTheCodeItNames() {
        assertEquals(1320, CognitoManager.errorCodeOf(new UserNotFoundException("User does not exist.")));
        // NotAuthorizedException yields four different codes here (1318, 1337, 1336 and 1331)
        // depending only on its message, so errorCodeOf must read the message text and not just
        // the type; rewording these messages changes the expected code.
        assertEquals(1318, CognitoManager.errorCodeOf(new NotAuthorizedException("Incorrect username or password.")));
        assertEquals(1337, CognitoManager.errorCodeOf(new NotAuthorizedException("Password attempts exceeded")));
        assertEquals(1336, CognitoManager.errorCodeOf(new NotAuthorizedException("Invalid login token. Token expired: 1")));
        assertEquals(1331, CognitoManager.errorCodeOf(new NotAuthorizedException("Access denied")));
        // InvalidParameterException is split by message too: password-policy text gives 1356, an
        // e-mail format complaint gives 1323.
        assertEquals(1356, CognitoManager.errorCodeOf(new InvalidParameterException("Password did not conform: minimum length 6")));
        assertEquals(1323, CognitoManager.errorCodeOf(new InvalidParameterException("Invalid email address format.")));
        assertEquals(1350, CognitoManager.errorCodeOf(new InvalidPasswordException("Provided password cannot be used for security reasons.")));
        assertEquals(1322, CognitoManager.errorCodeOf(new PasswordResetRequiredException("reset")));
        assertEquals(1321, CognitoManager.errorCodeOf(new UserNotConfirmedException("User is not confirmed.")));
        assertEquals(1328, CognitoManager.errorCodeOf(new ExpiredCodeException("expired")));
        assertEquals(1327, CognitoManager.errorCodeOf(new CodeMismatchException("mismatch")));
        assertEquals(1330, CognitoManager.errorCodeOf(new UsernameExistsException("exists")));
        // This LimitExceededException comes from the identity-pool model package, not the
        // user-pool one the other Cognito exceptions use, and still maps to 1348.
        assertEquals(1348, CognitoManager.errorCodeOf(new LimitExceededException("limit")));
        assertEquals(1349, CognitoManager.errorCodeOf(new UserLambdaValidationException("lambda")));
        // Network failures share one code: an AmazonClientException reporting a failed HTTP
        // request and a bare UnknownHostException both give 1326.
        assertEquals(1326, CognitoManager.errorCodeOf(new AmazonClientException("Unable to execute HTTP request: timeout")));
        assertEquals(1326, CognitoManager.errorCodeOf(new UnknownHostException("no host")));
        // An exception of a type not listed above falls through to the default, 1316.
        assertEquals(1316, CognitoManager.errorCodeOf(new IllegalStateException("other")));
    }
}
