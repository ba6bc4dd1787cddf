/*
 * Wraps a Cognito user pool for sign-in, sign-out, session refresh, verification and password
 * reset. Outcomes are not returned; they are posted on EventBus as ResultEvents tagged with a
 * request code. Calls start background SDK work whose handlers store tokens in
 * MemberPreference.preferences and then post the event. login chains through addLogins, which adds
 * the pool's ID token to ApiClient2.credentialsProvider and refreshes it on a new thread before
 * its 1543 result is posted. errorCodeOf turns SDK and network exceptions into app error codes and
 * is shared with the callback classes.
 */
package app.sesame;

import android.content.SharedPreferences;

import co.elvotor.sesame.network.response.Federated;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.services.cognitoidentity.model.LimitExceededException;
import com.amazonaws.services.cognitoidentity.model.ResourceConflictException;
import com.amazonaws.services.cognitoidentity.model.TooManyRequestsException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;
import com.amazonaws.services.cognitoidentityprovider.model.ResourceNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyFailedAttemptsException;
import com.amazonaws.services.cognitoidentityprovider.model.UnexpectedLambdaException;
import com.amazonaws.services.cognitoidentityprovider.model.UserLambdaValidationException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Cognito 相關的處理
 */
public final class CognitoManager {

    /**
     * Filled lazily by getInstance and also by the login success handler; both paths create a
     * CognitoManager only when the field is null, so later calls reuse one object.
     */
    public static CognitoManager instance;

    /**
     * Not assigned in this class; it must be set before signOut, refreshSession, login,
     * resendVerificationCode, forgetPassword or confirmSignUp run, since each dereferences it.
     */
    public CognitoUserPool userPool;

    /**
     * Returns the shared manager, creating it on the first call.
     */
    public static CognitoManager getInstance() {
        if (instance == null) {
            instance = new CognitoManager();
        }
        return instance;
    }

    /**
     * Maps an exception to an app error code by checking types in a fixed order, then for some
     * types by substrings of getMessage(). Order matters: the Cognito service exceptions checked
     * first are AmazonClientException subclasses, so moving the AmazonClientException branch above
     * them would turn them into 1326 or 1316. Anything unmatched, such as a plain
     * RuntimeException, yields 1316.
     */
    static int errorCodeOf(Exception exception) {
        int errorCode;
        if (exception instanceof UserNotFoundException) {
            errorCode = 1320;
        } else if (exception instanceof NotAuthorizedException) {
            // These message checks are case-sensitive and the first match wins; a
            // NotAuthorizedException matching none of them falls through to 1331.
            if (exception.getMessage().contains("Incorrect username or password")) {
                errorCode = 1318;
            } else if (exception.getMessage().contains("Password attempts exceeded")) {
                errorCode = 1337;
            } else if (exception.getMessage().contains("Invalid login token. Token expired")) {
                errorCode = 1336;
            } else if (exception.getMessage().contains("User cannot confirm because user status is not UNCONFIRMED")) {
                errorCode = 1339;
            } else if (exception.getMessage().contains("Invalid login token. Issuer doesn't match providerName")) {
                errorCode = 1340;
            } else if (exception.getMessage().contains("Logins don't match. Please include at least one valid login for this identity or identity pool")) {
                errorCode = 1351;
            } else {
                errorCode = 1331;
            }
        } else if (exception instanceof InvalidParameterException) {
            if (exception.getMessage().contains("Provided password cannot be used for security reasons")) {
                errorCode = 1350;
            } else if (exception.getMessage().contains("Cannot reset password for the user as there is no registered/verified email or phone_number")) {
                errorCode = 1321;
            } else if (exception.getMessage().contains("User is already confirmed")) {
                errorCode = 1339;
            } else {
                // Fallback for other parameter errors, matched case-insensitively. "Value at
                // 'password' failed to satisfy constraint: Member must have length greater than or
                // equal to 6" contains both words and gives 1356; a password message without
                // "length" gives 1324.
                if (exception.getMessage().toLowerCase().contains("password")) {
                    if (exception.getMessage().toLowerCase().contains("length")) {
                        errorCode = 1356;
                    } else {
                        errorCode = 1324;
                    }
                } else if (exception.getMessage().toLowerCase().contains("email")) {
                    errorCode = 1323;
                } else if (exception.getMessage().contains("userName") || exception.getMessage().contains("userAlias")) {
                    if (exception.getMessage().contains("@")) {
                        errorCode = 1323;
                    } else {
                        errorCode = 1325;
                    }
                } else {
                    errorCode = 1325;
                }
            }
        } else if (exception instanceof InvalidPasswordException) {
            // The security-reasons message gives the same 1350 as under InvalidParameterException.
            if (exception.getMessage().contains("Provided password cannot be used for security reasons")) {
                errorCode = 1350;
            } else {
                errorCode = 1316;
            }
        } else if (exception instanceof PasswordResetRequiredException) {
            errorCode = 1322;
        } else if (exception instanceof UserNotConfirmedException) {
            errorCode = 1321;
        } else if (exception instanceof ExpiredCodeException) {
            errorCode = 1328;
        } else if (exception instanceof CodeMismatchException) {
            errorCode = 1327;
        } else if (exception instanceof UsernameExistsException) {
            errorCode = 1330;
        } else if (exception instanceof LimitExceededException) {
            // The three rate-limit types all collapse into 1348.
            errorCode = 1348;
        } else if (exception instanceof TooManyRequestsException) {
            errorCode = 1348;
        } else if (exception instanceof TooManyFailedAttemptsException) {
            errorCode = 1348;
        } else if (exception instanceof ResourceConflictException) {
            errorCode = 1330;
        } else if (exception instanceof ResourceNotFoundException) {
            errorCode = 1351;
        } else if (exception instanceof AmazonClientException) {
            // Checked first, so a Lambda exception whose message contains this phrase gets 1326
            // instead of 1349.
            if (exception.getMessage().contains("Unable to execute HTTP request")) {
                errorCode = 1326;
            } else if (exception instanceof UserLambdaValidationException) {
                errorCode = 1349;
            } else if (exception instanceof UnexpectedLambdaException) {
                errorCode = 1349;
            } else {
                errorCode = 1316;
            }
        } else if (exception instanceof UnknownHostException) {
            // Network failures outside the SDK share 1326 with the SDK's failed-HTTP message.
            errorCode = 1326;
        } else if (exception instanceof SocketException) {
            errorCode = 1326;
        } else {
            errorCode = 1316;
        }
        return errorCode;
    }

    /**
     * Signs out both the user named by the stored user_id and the pool's current user, clearing
     * their cached tokens; no event is posted.
     */
    public void signOut() {
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (MemberPreference.preferences == null) {
            throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        // The user ID saved in preferences picks whose session is cleared first.
        String userId = MemberPreference.preferences.getString("user_id", "");
        CognitoUser user = userPool.getUser(userId);
        user.signOut();

        // Also sign out the pool's last authenticated user, or a fresh user when none is cached
        user = userPool.getCurrentUser();
        user.signOut();
    }

    /**
     * Starts a background session fetch for the stored user_id and returns true once it is
     * started; the outcome arrives later as a 1571 event. If setup throws, e.g. because
     * preferences are not initialised, it posts a 1571 failure with 1331 and returns false
     * instead.
     */
    public boolean refreshSession() {
        try {
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (MemberPreference.preferences == null) {
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            String userId = MemberPreference.preferences.getString("user_id", "");
            CognitoUser user = userPool.getUser(userId);

            AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
                @Override
                public final void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
                    // Saves the three tokens under V2RefreshToken, V2AccessToken and V2IdToken,
                    // the same keys login's handler writes.
                    String refreshToken = userSession.getRefreshToken().getToken();
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    MemberPreference.preferences.edit().putString("V2RefreshToken", refreshToken).apply();
                    String accessToken = userSession.getAccessToken().getJWTToken();
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    MemberPreference.preferences.edit().putString("V2AccessToken", accessToken).apply();
                    String userIdToken = userSession.getIdToken().getJWTToken();
                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    MemberPreference.preferences.edit().putString("V2IdToken", userIdToken).apply();

                    if (MemberPreference.preferences == null) {
                        throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                    }
                    // apply() updates the in-memory preferences at once, so this read returns the
                    // ID token stored just above even before it reaches disk.
                    String idToken = MemberPreference.preferences.getString("V2IdToken", "");
                    // The success event carries the ID token in result, wrapped as a Federated
                    // with the name "Cognito".
                    Federated federated = new Federated("Cognito", idToken);
                    ResultEvent<Federated> resultEvent = new ResultEvent<>();
                    resultEvent.requestCode = 1571;
                    resultEvent.success = true;
                    resultEvent.result = federated;
                    EventBus.getDefault().post(resultEvent);
                }

                @Override
                public final void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                    ResultEvent<Object> resultEvent = new ResultEvent<>();
                    resultEvent.requestCode = 1571;
                    resultEvent.success = false;
                    resultEvent.errorCode = 1331;
                    EventBus.getDefault().post(resultEvent);
                }

                @Override
                public final void authenticationChallenge(ChallengeContinuation continuation) {

                }

                // No multi-factor step is set up for the pool, so no code is supplied.
                @Override
                public final void getMFACode(MultiFactorAuthenticationContinuation continuation) {
                }

                @Override
                public final void onFailure(Exception e) {
                    ResultEvent<Object> resultEvent = new ResultEvent<>();
                    resultEvent.requestCode = 1571;
                    resultEvent.success = false;
                    // Uses the shared mapping, e.g. an UnknownHostException gives 1326.
                    resultEvent.errorCode = errorCodeOf(e);
                    resultEvent.errorMessage = e.toString();
                    EventBus.getDefault().post(resultEvent);
                }
            };
            // Returns at once; the handler above is called later by the SDK.
            user.getSessionInBackground(authenticationHandler);
        } catch (Exception e) {
            ResultEvent<Object> resultEvent = new ResultEvent<>();
            resultEvent.requestCode = 1571;
            resultEvent.errorCode = 1331;
            resultEvent.success = false;
            EventBus.getDefault().post(resultEvent);
            return false;
        }
        return true;

    }

    /**
     * Signs in email with password. signOut first clears tokens cached for the stored user_id and
     * the pool's current user; getSessionInBackground then asks getAuthenticationDetails for
     * credentials. Success stores the tokens and hands the ID token to addLogins, which posts 1543
     * after refreshing the credentials provider. A failure here also posts 1543.
     */
    public void login(final String email, final String password) {
        signOut();
        CognitoUser user = userPool.getUser(email);

        AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
            @Override
            public final void onSuccess(final CognitoUserSession userSession, CognitoDevice newDevice) {
                String refreshToken = userSession.getRefreshToken().getToken();
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                MemberPreference.preferences.edit().putString("V2RefreshToken", refreshToken).apply();
                String accessToken = userSession.getAccessToken().getJWTToken();
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                MemberPreference.preferences.edit().putString("V2AccessToken", accessToken).apply();
                String userIdToken = userSession.getIdToken().getJWTToken();
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                MemberPreference.preferences.edit().putString("V2IdToken", userIdToken).apply();

                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                // The key for the pool's ID token in the login map comes from
                // ApiClient2.userPoolProvider and is also saved as loginsProviderName.
                String provider = ApiClient2.userPoolProvider;
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                String idToken = MemberPreference.preferences.getString("V2IdToken", "");
                // The shared provider is cleared before the new login is added. If it is still
                // null here, addLogins throws IllegalStateException inside this callback.
                if (ApiClient2.credentialsProvider != null) {
                    ApiClient2.credentialsProvider.clear();
                }

                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                MemberPreference.preferences.edit().putString("loginsProviderName", provider).apply();

                if (CognitoManager.instance == null) {
                    CognitoManager.instance = new CognitoManager();
                }
                // With isLogin true, addLogins posts its result as 1543, the same code as the
                // failure path below.
                CognitoManager.instance.addLogins(provider, idToken, true);
            }

            @Override
            public final void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                Logger.debug();
                // Completes the SDK's credential request with the email and password captured from
                // login; null passes no validation data.
                continuation.setAuthenticationDetails(new AuthenticationDetails(email, password, null));
                continuation.continueTask();
            }

            @Override
            public final void authenticationChallenge(ChallengeContinuation continuation) {
                // Challenges are only logged; no event is posted and the continuation is not
                // resumed.
                Logger.log("CognitoManager", "authenticationChallenge: " + continuation.getChallengeName());
            }

            // No multi-factor step is set up for the pool, so no code is supplied.
            @Override
            public final void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            }

            @Override
            public final void onFailure(Exception e) {
                Logger.log("CognitoManager", "passwordLogin onFailure: " + e.toString());
                ResultEvent<Object> resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1543;
                resultEvent.success = false;
                resultEvent.errorCode = errorCodeOf(e);
                resultEvent.errorMessage = e.toString();
                EventBus.getDefault().post(resultEvent);
            }
        };
        user.getSessionInBackground(authenticationHandler);
    }

    /**
     * Asks the pool to resend the sign-up confirmation code to email and posts 1544 whether this
     * succeeds or fails.
     */
    public void resendVerificationCode(String email) {
        CognitoUser user = userPool.getUser(email);

        VerificationHandler verificationHandler = new VerificationHandler() {
            @Override
            public final void onSuccess(CognitoUserCodeDeliveryDetails details) {
                ResultEvent<Object> resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1544;
                resultEvent.success = true;
                EventBus.getDefault().post(resultEvent);
            }

            @Override
            public final void onFailure(Exception e) {
                Logger.log("CognitoManager", "resendToken onFailure: " + e.toString());
                ResultEvent<Object> resultEvent = new ResultEvent<>();
                resultEvent.requestCode = 1544;
                // Unlike the other failure paths, no errorCode or errorMessage is set; only the
                // log keeps the exception.
                resultEvent.success = false;
                EventBus.getDefault().post(resultEvent);
            }
        };
        user.resendConfirmationCodeInBackground(verificationHandler);
    }

    /**
     * Asks the pool to mail a reset code; ForgotPasswordCallback posts 1552 and then 1553.
     */
    public void forgetPassword(String email) {
        userPool.getUser(email).forgotPasswordInBackground(new ForgotPasswordCallback(this));
    }

    /**
     * Confirms the sign-up of email with the mailed code; the result is posted as 1556.
     */
    public void confirmSignUp(String email, String code) {
        // false is forcedAliasCreation, so confirmation fails rather than moving an email or phone
        // alias already held by another user.
        userPool.getUser(email).confirmSignUpInBackground(code, false, new ConfirmSignUpCallback(this));
    }

    /**
     * Adds or replaces the token for provider in the shared credentials provider's login map, then
     * runs refresh() on a new thread so the caller, such as login's callback, does not wait for
     * it. The result is posted as 1543 when isLogin is true and 1572 otherwise; e.g. addLogins(p,
     * t, false) failing with UnknownHostException posts 1572 with 1326. If the provider is null,
     * IllegalStateException is thrown synchronously and no event is posted.
     */
    public void addLogins(final String provider, final String token, final boolean isLogin) {
        if (ApiClient2.credentialsProvider == null) {
            throw new IllegalStateException("credentialsProvider not initialized yet");
        }
        Map<String, String> logins = ApiClient2.credentialsProvider.getLogins();
        // When getLogins() gives null, a new map is started; put overwrites any earlier token for
        // the same provider key.
        if (logins == null) {
            logins = new HashMap<>();
        }
        logins.put(provider, token);
        ApiClient2.credentialsProvider.setLogins(logins);
        Logger.log("RequestV2Client", "addLogins: " + ApiClient2.credentialsProvider.getLogins());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because the static field can change between starting this
                    // thread and running it.
                    if (ApiClient2.credentialsProvider == null) {
                        throw new IllegalStateException("credentialsProvider not initialized yet");
                    }
                    ApiClient2.credentialsProvider.refresh();
                    Logger.log("RequestV2Client", "refreshLogins: " + ApiClient2.credentialsProvider.getLogins());
                    ResultEvent<Object> resultEvent = new ResultEvent<>();
                    resultEvent.requestCode = isLogin ? 1543 : 1572;
                    resultEvent.success = true;
                    EventBus.getDefault().post(resultEvent);
                } catch (Exception e) {
                    Logger.debug();
                    ResultEvent<Object> resultEvent = new ResultEvent<>();
                    resultEvent.requestCode = isLogin ? 1543 : 1572;
                    resultEvent.success = false;
                    resultEvent.errorCode = errorCodeOf(e);
                    resultEvent.errorMessage = e.toString();
                    EventBus.getDefault().post(resultEvent);
                }
            }
        }).start();
    }
}
