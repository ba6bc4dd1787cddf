/*
 * Declares app-level endpoints that take no token argument: the app version info, and a read and a
 * write of the _special/jerming-v1 resource. The GET selects an entry by its id query parameter,
 * and the POST sends a map body.
 */
package co.elvotor.sesame.network;

import co.elvotor.sesame.network.response.AppInfoResponse;
import co.elvotor.sesame.network.response.ZMarketingInV1Response;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ServiceInterface {
    @Headers("Content-Type: application/json")
    @GET("service/version-sesame")
    Call<AppInfoResponse> getAppInfo();

    @Headers("Content-Type: application/json")
    @GET("_special/jerming-v1")
    Call<ZMarketingInV1Response> getPromotion(@Query("id") String id);

    @Headers("Content-Type: application/json")
    @POST("_special/jerming-v1")
    Call<Void> updatePromotion(@Body Map body);
}
