/*
 * Declares gateway endpoints under latest/gateway: listing, the reg0 and reg1 registration steps,
 * renaming, unregistering, and adding or removing sesames. Every call passes the token in
 * X-Authorization and takes its body as a prepared String. Each call returns the raw reply as a
 * String, so any decoding happens in the caller.
 */
package co.elvotor.sesame.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface GatewayInterface {
    /**
     * Unregistering uses GET with no body, so only the gateway id in the path selects the target.
     */
    @Headers("Content-Type: application/json")
    @GET("latest/gateway/{gatewayId}/unreg")
    Call<String> unregisterGateway(@Header("X-Authorization") String token, @Path("gatewayId") String gatewayId);

    @Headers("Content-Type: application/json")
    @POST("latest/gateway/{gatewayId}/reg0")
    Call<String> requestSig1WithId(@Header("X-Authorization") String token, @Path("gatewayId") String gatewayId, @Body String params);

    @Headers("Content-Type: application/json")
    @POST("latest/gateway/{gatewayId}/reg1")
    Call<String> verifySig2WithId(@Header("X-Authorization") String token, @Path("gatewayId") String gatewayId, @Body String params);

    @Headers("Content-Type: application/json")
    @POST("latest/gateway/{gatewayId}/rename")
    Call<String> renameGatewayWithId(@Header("X-Authorization") String token, @Path("gatewayId") String gatewayId, @Body String params);

    @GET("latest/gateway")
    @Headers("Content-Type: application/json")
    Call<String> getGatewayList(@Header("X-Authorization") String token);

    @Headers("Content-Type: application/json")
    @POST("latest/gateway/{gatewayId}/addsesame")
    Call<String> bindGateway(@Header("X-Authorization") String token, @Path("gatewayId") String gatewayId, @Body String params);

    @Headers("Content-Type: application/json")
    @POST("latest/gateway/{gatewayId}/delsesame")
    Call<String> unbindGateway(@Header("X-Authorization") String token, @Path("gatewayId") String gatewayId, @Body String params);
}
