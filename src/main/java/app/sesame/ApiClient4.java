/*
 * Builds the firmware host's Retrofit once, from baseUrl, with the shared builder in
 * ApiClientHolder. The firmware interface itself is stored and returned as it is set, apart from
 * that Retrofit.
 */
package app.sesame;

import android.content.res.Resources;

import co.elvotor.sesame.network.FirmwareInterface;

import retrofit2.Retrofit;

/**
 * The firmware host: a lazily built, process-wide Retrofit on baseUrl.
 */
public final class ApiClient4 {
    public static String baseUrl;
    public static Resources resources;
    public static FirmwareInterface firmwareService;
    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofit() {
        // baseUrl must be set before the first call; later changes do not reach the Retrofit
        // already built.
        if (retrofit == null) {
            retrofit = ApiClientHolder.build(baseUrl, new BaseInterceptor(ApiClientHolder.loggerOf("FirmwareClient")));
        }
        return retrofit;
    }

    public static FirmwareInterface getFirmwareApi() {
        return firmwareService;
    }

    public static void setFirmwareApi(FirmwareInterface firmwareApi) {
        firmwareService = firmwareApi;
    }
}
