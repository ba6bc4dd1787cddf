/*
 * Registers this device's Firebase token with Amazon SNS as a platform endpoint. registerEndpoint
 * returns early without a saved session, reads the current token and asks Firebase to resync when
 * the token is missing or stale. It then calls createEndpoint, which saves the resulting endpoint
 * ARN in preferences. If creation fails for any reason other than NotAuthorizedException, the
 * previously saved ARN is updated with the token and re-enabled instead. snsClient and
 * platformApplicationArn must be set before run or registerEndpoint is called.
 */
package app.sesame;

import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdMetadata;
import com.google.firebase.iid.TokenInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SnsEndpointRegistrar implements Runnable {
    public AmazonSNSClient snsClient;
    public String platformApplicationArn;
    public static SnsEndpointRegistrar instance;

    public final void registerEndpoint() {
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        if (!AppState.Holder.hasSavedSession()) {
            return;
        }

        if (AppPreference.preferences == null) {
            throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        // Fallback ARN for the update path below, empty when createEndpoint has never saved one.
        String endpointArn = AppPreference.preferences.getString("awsEndpointArn", "");

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        TokenInfo tokenInfo = FirebaseInstanceId.store.getToken("", InstanceIdMetadata.getDefaultSenderId(instanceId.app), "*");
        if (tokenInfo != null) {
            String appVersion = instanceId.metadata.getAppVersion();
            // A stale token or one issued for another app version needs a refresh
            boolean updateNeeded = (System.currentTimeMillis() > tokenInfo.timestamp + TokenInfo.refreshPeriod) || !appVersion.equals(tokenInfo.appVersion);
            if (updateNeeded) {
                // startSync does not replace tokenInfo, so this call still goes on with the token
                // read above, even a stale one.
                instanceId.startSync();
            }
        } else {
            instanceId.startSync();
        }

        String token = tokenInfo != null ? tokenInfo.token : null;
        // A missing or empty token ends the call before any SNS request and before
        // updateMobileInfo.
        if (token == null || token.isEmpty()) {
            return;
        }

        try {
            endpointArn = createEndpoint(token);
        } catch (Exception e) {
            Logger.error("AmazonSNSManager", "createEndpoint Exception message: " + e.toString());
            // NotAuthorizedException skips the update, but updateMobileInfo still runs afterwards.
            // Any other failure, including an unmatched InvalidParameterException rethrown by
            // createEndpoint, leads to setEndpointAttributes on the saved ARN.
            if (!(e instanceof NotAuthorizedException)) {
                try {
                    Logger.info("AmazonSNSManager", "Updating platform endpoint " + endpointArn);
                    Map<String, String> attribs = new HashMap<>();
                    attribs.put("Token", token);
                    attribs.put("Enabled", "true");
                    SetEndpointAttributesRequest setEndpointAttributesRequest = new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);
                    snsClient.setEndpointAttributes(setEndpointAttributesRequest);
                } catch (Exception ex) {
                    Logger.error("AmazonSNSManager", "setEndpointAttributes Exception message: " + ex.toString());
                }
            }
        }
        // Reached after success and after both failure paths, since the exceptions above are all
        // caught.
        if (AppState.Holder.instance == null) {
            AppState.Holder.instance = new AppState.Holder();
        }
        AppState.Holder.instance.updateMobileInfo();
    }

    private String createEndpoint(String token) {
        String endpointArn;
        try {
            Logger.info("AmazonSNSManager", "Creating platform endpoint with token " + token);
            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(platformApplicationArn)
                    .withToken(token);
            CreatePlatformEndpointResult cpeRes = this.snsClient.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            Logger.error("AmazonSNSManager", "Exception message: " + message);
            // The whole message must match. Group 1 captures the ARN from "arn:aws:sns" up to the
            // next space, and any other message is rethrown to registerEndpoint.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // An endpoint for this token already exists; reuse its ARN.
                endpointArn = m.group(1);
            } else {
                throw ipe;
            }
        }

        if (AppPreference.preferences == null) {
            throw new RuntimeException("Preference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously. The
        // saved ARN becomes the fallback for the next call.
        AppPreference.preferences.edit().putString("awsEndpointArn", endpointArn).apply();
        return endpointArn;
    }

    /**
     * Lets registration run on an Executor or Thread, and does nothing beyond registerEndpoint.
     */
    @Override
    public final void run() {
        this.registerEndpoint();
    }
}
