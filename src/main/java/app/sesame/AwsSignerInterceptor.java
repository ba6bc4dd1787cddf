/*
 * Signs outgoing OkHttp requests with AWS Signature Version 4 for one service and region.
 * buildRequest takes the request built by the base interceptor and hands it to signRequest.
 * signRequest adds app identification headers, then mirrors the URL, query parameters, method and
 * body into an AWS SDK DefaultRequest and signs that copy. Finally it copies the resulting headers
 * back onto the OkHttp request. If signing reports NotAuthorizedException, a saved login session
 * may be restored, at most once a minute, while the current request goes out without a signature.
 */
package app.sesame;

import android.os.Build;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class AwsSignerInterceptor extends BaseInterceptor {
    private final AWSCredentialsProvider credentialsProvider;
    private final String serviceName;
    private final AWS4Signer signer;

    public AwsSignerInterceptor(BaseInterceptor.Builder builder, AWSCredentialsProvider awsCredentialsProvider, String serviceName, String regionName) {
        super(builder);
        this.credentialsProvider = awsCredentialsProvider;
        this.serviceName = serviceName;
        // One signer is built here and reused for every request, already bound to the service and
        // region names.
        signer = new AWS4Signer();
        this.signer.setServiceName(serviceName);
        this.signer.setRegionName(regionName);
    }

    @Override
    protected final Request buildRequest(Interceptor.Chain chain) {
        Request originalRequest = super.buildRequest(chain);
        try {
            return signRequest(originalRequest);
        } catch (IOException ioe) {
            Logger.error("AwsInterceptor", ioe.toString());
            return originalRequest;
        }
    }

    private Request signRequest(Request originalRequest) throws IOException {
        Request.Builder requestBuilder = originalRequest.newBuilder();
        String model = Build.MODEL;
        if (model != null) {
            // Model names containing an en dash get a plain hyphen instead, so that character
            // never reaches the header value.
            model = model.replace('\u2013', '-');
        }
        // These three headers go only on the OkHttp builder, not on signableRequest, so they are
        // not part of the signature.
        requestBuilder.addHeader("User-Agent", "SesameApp/1.2.36 (" + model + ") Android/" + Build.VERSION.RELEASE);
        requestBuilder.addHeader("X-ELVOTOR-APP", "SesameApp/1.2.36");
        requestBuilder.addHeader("X-ELVOTOR-PLATFORM", "Android/" + Build.VERSION.RELEASE);
        DefaultRequest signableRequest = new DefaultRequest(this.serviceName);
        HttpUrl url = originalRequest.url();
        List pathSegments = url.pathSegments();
        // The signed path must end with a slash.
        if (!((String) pathSegments.get(pathSegments.size() - 1)).isEmpty()) {
            // For example, /v1/locks has last segment "locks", so an empty segment is added,
            // giving /v1/locks/; the new URL is also set on the builder so the sent path matches
            // the signed one.
            HttpUrl.Builder urlBuilder = url.newBuilder();
            urlBuilder.addPathSegment("");
            url = urlBuilder.build();
            requestBuilder.url(url);
        }
        signableRequest.setEndpoint(url.uri());
        copyQueryParameters(signableRequest, url);
        signableRequest.setHttpMethod(HttpMethodName.valueOf(originalRequest.method()));
        RequestBody body = originalRequest.body();
        if (body != null) {
            // The body is copied into memory so the signer can hash the payload; the original
            // RequestBody stays attached to the builder and is sent unchanged.
            ByteArrayOutputStreamWrapper bodyContent = new ByteArrayOutputStreamWrapper();
            body.writeTo(bodyContent);
            signableRequest.setContent(new ByteArrayInputStream(bodyContent.toByteArray()));
            signableRequest.addHeader("Content-Length", String.valueOf(body.contentLength()));
            bodyContent.close();
        }
        try {
            // On success the signer adds its signature headers, such as Authorization and
            // X-Amz-Date, to signableRequest; they reach the network only through addHeaders
            // below.
            this.signer.sign(signableRequest, this.credentialsProvider.getCredentials());
        } catch (NotAuthorizedException e) {
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            if (!AppState.Holder.hasSavedSession()) {
                // With no saved session, the request is returned before addHeaders, so not even
                // Content-Length is copied.
                return requestBuilder.build();
            }
            if (AppState.Holder.instance == null) {
                AppState.Holder.instance = new AppState.Holder();
            }
            AppState.Holder holder = AppState.Holder.instance;
            // Refresh at most once per minute.
            if (System.currentTimeMillis() - holder.lastLoginTime > 60000L) {
                // Example: a last login 30 s ago only logs a wait message, while one 90 s ago
                // triggers restoreLoginSession; either way this request is not signed.
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                if (AppState.Holder.instance.restoreLoginSession()) {
                    Logger.error("AwsInterceptor", "refreshing signer.sign: " + e.toString());
                } else {
                    Logger.error("AwsInterceptor", "refresh fail signer.sign: " + e.toString());
                }
            } else {
                Logger.error("AwsInterceptor", "wait refresh signer.sign: " + e.toString());
            }
        } catch (Exception e2) {
            // Any other signing failure is only logged, and the request continues unsigned.
            Logger.error("AwsInterceptor", "signer.sign: " + e2.toString());
        }
        // Copy the signature headers onto the outgoing request.
        addHeaders(requestBuilder, signableRequest.getHeaders());
        return requestBuilder.build();
    }

    private static void copyQueryParameters(DefaultRequest request, HttpUrl url) {
        // queryParameter returns only the first value of a name, so a repeated name contributes
        // just one value to the signature.
        Iterator it = url.queryParameterNames().iterator();
        while (it.hasNext()) {
            String paramName = (String) it.next();
            request.addParameter(paramName, url.queryParameter(paramName));
        }
    }

    private static void addHeaders(Request.Builder requestBuilder, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // header replaces any value already set under the same name rather than adding a
            // second one.
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
    }
}
