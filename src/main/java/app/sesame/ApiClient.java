/*
 * Builds and caches one Retrofit client for the whole app, configured from the static resources
 * and baseUrl fields, which must be set before the first getRetrofit call. Instances separately
 * hold a plain set of fields filled by the second constructor, which the static client code never
 * reads.
 */
package app.sesame;

import android.content.res.Resources;

import co.elvotor.sesame.network.GatewayInterface;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class ApiClient {
   public static GatewayInterface gatewayInterface;
   private static Retrofit retrofit;
   public static String baseUrl;
   public static Resources resources;
   public int level;
   public int count;
   public String name;
   private int order;
   public int code;
   public boolean enabled;
   public boolean visible;
   public boolean editable;
   public boolean required;
   public int limit;
   public boolean active;

   public ApiClient() {
   }

   public static Retrofit getRetrofit() {
      // Without resources the SSL setup cannot be read, so the call fails instead of building a
      // client.
      if (resources == null) {
         throw new UnsupportedOperationException("init required");
      } else {
         // Built once; later changes to baseUrl or resources do not affect the cached client.
         if (retrofit == null) {
            NetUtilities.SslConfig sslConfig = NetUtilities.getSslConfig(resources);
            BaseInterceptor interceptor = new BaseInterceptor(new BaseInterceptor.Listener() {
               @Override
               public final void log(String message) {
                  Logger.debug("RequestClient2", message);
               }
            });
            int defaultMode = BaseInterceptor.Level.FULL;
            interceptor.mode = 4;
            // Requests time out after 20 seconds to connect or read, host names are checked
            // strictly, and every request passes through the logging interceptor.
            OkHttpClient.Builder builder = (new OkHttpClient.Builder()).connectTimeout(20L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).hostnameVerifier(new StrictHostnameVerifier()).addInterceptor(interceptor);
            // The custom socket factory and trust manager are used only when NetUtilities returns
            // a config; otherwise OkHttp's default TLS setup stays.
            if (sslConfig != null) {
               builder.sslSocketFactory(sslConfig.context.getSocketFactory(), sslConfig.trustManager);
            }

            retrofit = (new Retrofit.Builder()).baseUrl(ClientSettings.local(baseUrl)).addConverterFactory(ScalarsConverterFactory.create()).client(builder.build()).build();
         }

         return retrofit;
      }
   }

   public ApiClient(String name, int code, int level, int order, int count, boolean enabled, boolean visible, boolean editable, boolean required, int limit, boolean active) {
      this.name = name;
      this.code = code;
      this.level = level;
      this.order = order;
      this.count = count;
      this.enabled = enabled;
      this.visible = visible;
      this.editable = editable;
      this.required = required;
      this.limit = limit;
      this.active = active;
   }
}
