package app.sesame;

import android.content.res.Resources;

import co.elvotor.sesame.network.AccountInterface;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import retrofit2.Retrofit;

/**
 * The v2 account API, with the Cognito credentials that sign its requests once they are set, and
 * the name of the user pool's login provider.
 */
public class CredentialsHolder {
    public static String baseUrl;
    public static Resources resources;
    public static AccountInterface service;
    public static AccountInterface accountApi;
    public static CognitoCachingCredentialsProvider credentialsProvider;
    public static String userPoolProvider;
    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            BaseInterceptor.Builder builder = new BaseInterceptor.Builder(ApiClientHolder.loggerOf("RequestV2Client"));
            retrofit = ApiClientHolder.build(baseUrl, credentialsProvider == null
                    ? new BaseInterceptor(builder)
                    : new AwsSignerInterceptor(builder, credentialsProvider, "execute-api", "us-east-2"));
        }
        return retrofit;
    }

    public static AccountInterface getAccountApi() {
        if (accountApi == null) {
            accountApi = getRetrofit().create(AccountInterface.class);
        }
        return accountApi;
    }

    /**
     * Maps a provider of a Federated ("Facebook", "Google", "Cognito") to the name its token is
     * given under in the identity pool's logins.
     */
    public static String getLoginsProviderName(String provider) {
        switch (provider) {
            case "Facebook":
                return "graph.facebook.com";
            case "Google":
                return "accounts.google.com";
            case "Cognito":
                return userPoolProvider;
            default:
                return provider;
        }
    }
}
