/*
 * Signs a POST with AwsSignerInterceptor under fixed credentials and captures the outgoing request
 * in a last interceptor that never opens a connection. The same request is then signed again with
 * the AWS SDK's AWS4Signer at the timestamp the interceptor stamped. The two Authorization headers
 * must match, and a body differing by a single byte must give a different one.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AwsSignerInterceptorTest {
    /**
     * One fixed key pair, so both signers work from the same secret.
     */
    private static final BasicAWSCredentials CREDENTIALS = new BasicAWSCredentials("AKIDEXAMPLE", "secret");

    /** The SDK's own signer, at the time the interceptor signed. */
    static final class FixedDateSigner extends AWS4Signer {
        FixedDateSigner(Date date) {
            // overriddenDate is AWS4Signer's protected field, used instead of the current time, so
            // the SDK signs at the interceptor's moment.
            overriddenDate = date;
            setServiceName("execute-api");
            setRegionName("us-east-2");
        }
    }

    /** Sends the request through the interceptor and returns what would go on the wire. */
    private static Request signed(Request request) throws Exception {
        final AtomicReference<Request> sent = new AtomicReference<>();
        // The logger drops every message; the credentials provider always returns CREDENTIALS, and
        // refresh does nothing.
        AwsSignerInterceptor signer = new AwsSignerInterceptor(new BaseInterceptor.Builder(message -> { }),
                new AWSCredentialsProvider() {
                    @Override
                    public AWSCredentials getCredentials() {
                        return CREDENTIALS;
                    }

                    @Override
                    public void refresh() {
                    }
                }, "execute-api", "us-east-2");
        // Interceptors run in order added, so this one sees the request after signing; it answers
        // 200 itself instead of calling proceed.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(signer).addInterceptor(chain -> {
            sent.set(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK").body(ResponseBody.create(null, "")).build();
        }).build();
        client.newCall(request).execute();
        return sent.get();
    }

    private static String sdkSignature(Request sent, String body) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        DefaultRequest<Void> request = new DefaultRequest<>("execute-api");
        // The endpoint holds no query; the t parameter is added back on its own below, as the SDK
        // expects.
        request.setEndpoint(URI.create(sent.url().scheme() + "://" + sent.url().host() + sent.url().encodedPath()));
        request.setHttpMethod(HttpMethodName.POST);
        request.addParameter("t", sent.url().queryParameter("t"));
        request.setContent(new ByteArrayInputStream(body.getBytes("UTF-8")));
        // Counted in UTF-8 bytes: 18 for {"device":"phone"}.
        request.addHeader("Content-Length", String.valueOf(body.getBytes("UTF-8").length));
        // Parsed in UTC from X-Amz-Date, so the SDK signs at exactly the second the interceptor
        // stamped.
        new FixedDateSigner(format.parse(sent.header("X-Amz-Date"))).sign(request, CREDENTIALS);
        return request.getHeaders().get("Authorization");
    }

    @Test
    public void theSdkSignerVerifiesTheSignature() throws Exception {
        String body = "{\"device\":\"phone\"}";
        Request sent = signed(new Request.Builder().url("https://api.vendor.example/v2/my/app?t=1")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build());

        // The interceptor sends the path with a trailing slash added.
        assertEquals("/v2/my/app/", sent.url().encodedPath());
        assertTrue(sent.header("Authorization").startsWith("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/"));
        assertTrue(sent.header("Authorization").contains("/us-east-2/execute-api/aws4_request"));
        assertTrue(sent.header("X-ELVOTOR-APP").startsWith("SesameApp/"));
        // Equal only when method, path, query, signed headers, body hash, date and scope all
        // agree.
        assertEquals(sdkSignature(sent, body), sent.header("Authorization"));
        // One added space changes the payload hash, so the signature must change too, which shows
        // the body is signed.
        assertNotEquals(sdkSignature(sent, body + " "), sent.header("Authorization"));
    }
}
