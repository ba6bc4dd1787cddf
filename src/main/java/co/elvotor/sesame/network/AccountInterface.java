/*
 * Declares the Retrofit endpoints for the signed-in account: profile, account deletion, email
 * checks, federated identities, keychain, devices and their clients, sharing a sesame, history,
 * XMPP and token exchange. Each method only builds a Call, and nothing is sent until the caller
 * runs execute or enqueue on it. A Call runs once and must be cloned to repeat. Paths are
 * relative, so they resolve against the base URL of the Retrofit instance that creates this
 * interface. Request bodies are maps the converter serializes, and typed replies decode into the
 * response classes.
 */
package co.elvotor.sesame.network;

import co.elvotor.sesame.network.response.CheckUserResponse;
import co.elvotor.sesame.network.response.CheckUsersResponse;
import co.elvotor.sesame.network.response.DeviceAuditResponse;
import co.elvotor.sesame.network.response.DeviceClients;
import co.elvotor.sesame.network.response.DeviceResponse;
import co.elvotor.sesame.network.response.FederatedListResponse;
import co.elvotor.sesame.network.response.KeychainListResponse;
import co.elvotor.sesame.network.response.UserProfile;
import co.elvotor.sesame.network.response.UserProfiles;
import co.elvotor.sesame.network.response.V1TokenResponse;
import co.elvotor.sesame.network.response.XmppResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AccountInterface {
    @Headers("Content-Type: application/json")
    @GET("my/profile")
    Call<UserProfile> getProfile();

    @Headers("Content-Type: application/json")
    @PUT("my/profile")
    Call<Void> updateProfile(@Body Map body);

    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", path = "me", hasBody = true)
    Call<Void> deleteAccount(@Header("X-Authorization") String token, @Body Map<String, String> body);

    @Headers("Content-Type: application/json")
    @POST("me/delete-request")
    Call<Void> deleteAccountRequest(@Header("X-Authorization") String token);

    @Headers("Content-Type: application/json")
    @POST("accounts/check-email")
    Call<CheckUserResponse> checkUser(@Body Map<String, String> body);

    @Headers("Content-Type: application/json")
    @POST("accounts/check-emails")
    Call<CheckUsersResponse> checkUsers(@Body Map body);

    @Headers("Content-Type: application/json")
    @GET("my/federated")
    Call<FederatedListResponse> getFederated();

    @Headers("Content-Type: application/json")
    @POST("my/federated")
    Call<Void> addFederated(@Body Map<String, Object> body);

    /**
     * Same DELETE-with-body form as deleteAccount: the path has no placeholder, so anything naming
     * what to remove must travel in params.
     */
    @HTTP(method = "DELETE", path = "my/federated", hasBody = true)
    @Headers("Content-Type: application/json")
    Call<Void> deleteFederated(@Body Map<String, Object> params);

    /**
     * The withToken=t query is fixed in the relative path, so every keychain request carries it
     * and no argument can change it.
     */
    @Headers("Content-Type: application/json")
    @GET("my/keychain?withToken=t")
    Call<KeychainListResponse> getKeychain();

    @Headers("Content-Type: application/json")
    @PUT("my/keychain")
    Call<Void> updateKeychain(@Body Map<String, Object> body);

    @Headers("Content-Type: application/json")
    @PUT("my/devices/{deviceModel}")
    Call<Void> updateModel(@Path("deviceModel") String deviceModel, @Body Map body);

    /**
     * The trailing slash is part of the path, and the id is URL-encoded into the {deviceId}
     * segment.
     */
    @Headers("Content-Type: application/json")
    @GET("device/{deviceId}/")
    Call<DeviceResponse> getDevice(@Path("deviceId") String deviceId);

    @Headers("Content-Type: application/json")
    @PUT("device/{deviceId}/status")
    Call<Void> updateStatus(@Path("deviceId") String deviceId, @Body Map body);

    /**
     * Sets no Content-Type header of its own, so the request's content type is the one the body
     * converter attaches to the serialized map.
     */
    @POST("device/{deviceId}/action/enable_v1_api")
    Call<Void> enableV1Api(@Path("deviceId") String deviceId, @Body Map body);

    @Headers("Content-Type: application/json")
    @POST("device/{deviceId}/action/disable_v1_api")
    Call<Void> disableV1Api(@Path("deviceId") String deviceId);

    @Headers("Content-Type: application/json")
    @GET("device/{deviceId}/clients")
    Call<DeviceClients> getDeviceClients(@Path("deviceId") String deviceId);

    @Headers("Content-Type: application/json")
    @POST("device/{deviceId}/clients")
    Call<Void> addDeviceClient(@Path("deviceId") String deviceId, @Body Map<String, String> body);

    /**
     * DELETE with a body, because the path names only the device and whatever is revoked must
     * travel in params.
     */
    @HTTP(method = "DELETE", path = "device/{deviceId}/clients", hasBody = true)
    @Headers("Content-Type: application/json")
    Call<Void> revokeDeviceClient(@Path("deviceId") String deviceId, @Body Map params);

    /**
     * Calls that act on a sesame take the token explicitly in X-Authorization, next to the sesame
     * id in the path.
     */
    @Headers("Content-Type: application/json")
    @POST("sesames/{sesameId}/managers")
    Call<Void> addManager(@Header("X-Authorization") String token, @Path("sesameId") String sesameId, @Body Map<String, String> body);

    @Headers("Content-Type: application/json")
    @POST("sesames/{sesameId}/guests")
    Call<Void> addGuest(@Header("X-Authorization") String token, @Path("sesameId") String sesameId, @Body Map<String, String> body);

    @Headers("Content-Type: application/json")
    @POST("my/app")
    Call<Void> updateApp(@Body Map<String, Object> params);

    /**
     * Retrofit binds path parameters by the annotation's name, not the Java parameter name, so
     * gatewayId here fills the {deviceId} segment.
     */
    @Headers("Content-Type: application/json")
    @POST("device/{deviceId}/history/{catalog}")
    Call<Void> updateHistory(@Path("deviceId") String gatewayId, @Path("catalog") String event_catalog, @Body Map<String, Object> params);

    /**
     * Same path as updateHistory, read with GET. The timestamp goes in the t query parameter,
     * which Retrofit omits when the argument is null.
     */
    @Headers("Content-Type: application/json")
    @GET("device/{deviceId}/history/{catalog}")
    Call<DeviceAuditResponse> getHistory(@Path("deviceId") String deviceId, @Path("catalog") String event_catalog, @Query("t") String timestamp);

    @Headers("Content-Type: application/json")
    @POST("my/xmpp")
    Call<XmppResponse> updateXmpp(@Body Map params);

    @Headers("Content-Type: application/json")
    @PUT("sesames/{sesameId}/settings")
    Call<Void> enableSesameSettings(@Header("X-Authorization") String authorization, @Path("sesameId") String sesameId, @Body Map<String, Object> m);

    @Headers("Content-Type: application/json")
    @POST("user")
    Call<UserProfiles> getUserProfiles(@Body Map body);

    @Headers("Content-Type: application/json")
    @POST("my/phantom")
    Call<V1TokenResponse> getV1Token(@Body Map<String, String> m);
}
