package app.sesame;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.amazonaws.services.pinpoint.AmazonPinpointClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Hosts of the outside services. One setting, the system property "sesame.local" or else the
 * environment variable SESAME_LOCAL (for example "http://127.0.0.1:8080"), points every one of them
 * at this machine: HTTP base URLs take its scheme, host and port and keep their path; other URIs
 * and bare host names keep their scheme and port and take its host. Without it, hosts stay as
 * given. The Cognito user pool and identity pool follow it too: their clients then speak to the
 * same host and port, the user pool at the path of its id; so do the identity manager of the AWS
 * configuration and the Pinpoint clients.
 */
public class ClientSettings {
    public static String apiHost;
    public static String mqttServerUri;

    public static String local(String target) {
        String setting = setting();
        if (setting == null || target == null) {
            return target;
        }
        URI local = URI.create(setting.contains("://") ? setting : "http://" + setting);
        if (!target.contains("://")) {
            return local.getHost();
        }
        URI uri = URI.create(target);
        if (uri.getScheme().startsWith("http")) {
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            return local.getScheme() + "://" + local.getHost() + (local.getPort() < 0 ? "" : ":" + local.getPort()) + path + query;
        }
        return uri.getScheme() + "://" + local.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
    }

    public static CognitoUserPool userPool(Context context, String userPoolId, String clientId, String clientSecret, ClientConfiguration configuration, Regions region) {
        if (setting() == null) {
            return new CognitoUserPool(context, userPoolId, clientId, clientSecret, configuration, region);
        }
        AmazonCognitoIdentityProviderClient client = new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), configuration);
        client.setRegion(Region.getRegion(region));
        client.setEndpoint(local("https://cognito-idp." + region.getName() + ".amazonaws.com/" + userPoolId));
        return new CognitoUserPool(context, userPoolId, clientId, clientSecret, client);
    }

    public static CognitoCachingCredentialsProvider credentialsProvider(Context context, String identityPoolId, Regions region) {
        if (setting() == null) {
            return new CognitoCachingCredentialsProvider(context, identityPoolId, region);
        }
        AmazonCognitoIdentityClient client = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        client.setRegion(Region.getRegion(region));
        client.setEndpoint(local("https://cognito-identity." + region.getName() + ".amazonaws.com/"));
        return new CognitoCachingCredentialsProvider(context, null, identityPoolId, null, null, client, null);
    }

    public static IdentityManager identityManager(Context context, AWSConfiguration configuration) {
        if (setting() == null) {
            return new IdentityManager(context, configuration);
        }
        try {
            JSONObject pool = configuration.optJsonObject("CredentialsProvider").getJSONObject("CognitoIdentity").getJSONObject(configuration.getConfiguration());
            return new IdentityManager(context, credentialsProvider(context, pool.getString("PoolId"), Regions.fromName(pool.getString("Region"))), new ClientConfiguration());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot read the identity pool from the AWS configuration", e);
        }
    }

    public static PinpointManager pinpointManager(PinpointConfiguration configuration) {
        PinpointManager manager = new PinpointManager(configuration);
        if (setting() != null) {
            String region = configuration.getRegion().getName();
            ((AmazonPinpointClient) manager.getPinpointContext().getPinpointServiceClient()).setEndpoint(local("https://pinpoint." + region + ".amazonaws.com/"));
            manager.getPinpointContext().getAnalyticsServiceClient().setEndpoint(local("https://mobileanalytics." + region + ".amazonaws.com/"));
        }
        return manager;
    }

    private static String setting() {
        String setting = System.getProperty("sesame.local");
        if (setting == null || setting.isEmpty()) {
            setting = System.getenv("SESAME_LOCAL");
        }
        return setting == null || setting.isEmpty() ? null : setting;
    }
}
