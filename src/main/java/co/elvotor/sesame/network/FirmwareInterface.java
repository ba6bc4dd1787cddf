/*
 * Fetches firmware info and zip packages for sesame and gateway. Info arrives as a raw String, and
 * archives arrive as a ResponseBody the caller must read and close.
 */
package co.elvotor.sesame.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface FirmwareInterface {
    @GET("Sesame_Firmware/info.json")
    Call<String> getSesameSourceInfo();

    @GET("Sesame_Firmware/app.zip")
    Call<ResponseBody> getSesameSourceFile();

    @GET("Gateway_Firmware/app.json")
    Call<String> getGatewaySourceInfo();

    @GET("Gateway_Firmware/app.zip")
    Call<ResponseBody> getGatewaySourceFile();
}
