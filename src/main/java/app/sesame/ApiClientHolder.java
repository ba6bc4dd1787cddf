/*
 * Builds one Retrofit for the v1 account API from baseUrl, on first request, and creates the
 * account interface from it. It also supplies the timeouts, converters and logging interceptor
 * that ApiClient4 reuses for the firmware host.
 */
package app.sesame;

import android.content.res.Resources;

import co.elvotor.sesame.network.AccountInterface;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The v1 account API: a lazily built, process-wide Retrofit on baseUrl whose bodies are JSON.
 */
public final class ApiClientHolder {
    public static String baseUrl;
    public static Resources resources;
    public static AccountInterface service;
    public static AccountInterface accountInterface;
    public static AccountInterface instance;
    private static Retrofit retrofit;

    /**
     * synchronized, so concurrent first calls share one instance.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = build(baseUrl, new BaseInterceptor(loggerOf("RequestV1Client")));
        }
        return retrofit;
    }

    public static AccountInterface getAccountApi() {
        // The account interface is created from the shared Retrofit on first use and kept after
        // that.
        if (service == null) {
            service = getRetrofit().create(AccountInterface.class);
        }
        return service;
    }

    /**
     * Adapts the interceptor's log callback to Logger.debug under the given tag.
     */
    static BaseInterceptor.Listener loggerOf(final String tag) {
        return new BaseInterceptor.Listener() {
            @Override
            public void log(String message) {
                Logger.debug(tag, message);
            }
        };
    }

    /**
     * Connect and read time out after 20 seconds. The base URL goes through the local-host
     * setting of ClientSettings.
     */
    static Retrofit build(String baseUrl, Interceptor interceptor) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
        // Retrofit picks the first converter that accepts a type. Scalars comes first, so String
        // and primitive bodies stay plain text and everything else goes to Gson.
        return new Retrofit.Builder()
                .baseUrl(ClientSettings.local(baseUrl))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(new GsonParser())
                .client(client)
                .build();
    }
}
