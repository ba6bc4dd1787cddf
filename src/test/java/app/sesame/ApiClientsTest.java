/*
 * Starts a JDK HttpServer on a loopback port picked by the system and points both clients at it
 * through the "sesame.local" system property. The handler records each request's X-Authorization
 * header and body under the request path, then answers with canned JSON. The tests call the
 * clients and read those maps afterwards, so they need no network beyond this machine. The server
 * is stopped and the property cleared after the class.
 */
package app.sesame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.elvotor.sesame.network.response.CheckUsersResponse;
import co.elvotor.sesame.network.response.V1TokenResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The v1 and v2 clients, pointed at a server on this machine by the local-host setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientsTest {
    // one server for the class: each client keeps the base URL it was built with
    private static HttpServer server;
    /**
     * Keyed by path, so a later request to the same path replaces the record; a missing header is
     * stored as "" because ConcurrentHashMap rejects null values.
     */
    private static final Map<String, String> authorizations = new ConcurrentHashMap<>();
    private static final Map<String, String> bodies = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ApiClientsTest::answer);
        server.start();
        System.setProperty("sesame.local", "http://127.0.0.1:" + server.getAddress().getPort());
        // Remote-looking base URLs; the v1 test checks the base URL is unchanged after its calls,
        // so the requests reach this server through the property alone.
        ApiClientHolder.baseUrl = "https://api.vendor.example/v1/";
        CredentialsHolder.baseUrl = "https://api.vendor.example/v2/";
        // unsigned v2 requests; AwsSignerInterceptorTest covers the signed ones
        CredentialsHolder.credentialsProvider = null;
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so later test classes in the same JVM are not sent to the stopped server.
        System.clearProperty("sesame.local");
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("X-Authorization");
        authorizations.put(path, token == null ? "" : token);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            // The body is read in full before replying.
            in.transferTo(body);
        }
        bodies.put(path, body.toString(StandardCharsets.UTF_8.name()));
        // Every other path, such as /v1/me and /v2/me/delete-request, gets an empty JSON object.
        String reply = "{}";
        if (path.equals("/v1/accounts/check-emails")) {
            reply = "{\"is_registered\":[true,false]}";
        } else if (path.equals("/v2/my/phantom")) {
            reply = "{\"email\":\"a@b.c\",\"restful_token\":\"rt\",\"xmpp_token\":\"xt\",\"onesignal_user_id\":\"os\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length is counted in bytes, not characters, so multi-byte replies are not cut short.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void v1RequestsCarryTheTokenAndParseTheirAnswers() throws Exception {
        Map<String, String> code = new HashMap<>();
        code.put("code", "123456");
        // The one-entry map is sent as the JSON body {"code":"123456"} to /v1/me, as the next two
        // lines check.
        assertEquals(200, ApiClientHolder.getAccountApi().deleteAccount("token-v1", code).execute().code());
        assertEquals("token-v1", authorizations.get("/v1/me"));
        assertEquals("{\"code\":\"123456\"}", bodies.get("/v1/me"));

        Map<String, List<String>> emails = new HashMap<>();
        emails.put("emails", Arrays.asList("a@b.c", "d@e.f"));
        CheckUsersResponse users = ApiClientHolder.getAccountApi().checkUsers(emails).execute().body();
        // The canned answer for check-emails parses to [true, false], in the order the two emails
        // were sent.
        assertEquals(Arrays.asList(true, false), users.getIsRegistered());
        assertEquals("https://api.vendor.example/v1/", ApiClientHolder.baseUrl);
    }

    @Test
    public void v2RequestsCarryTheTokenAndParseTheirAnswers() throws Exception {
        assertEquals(200, CredentialsHolder.getAccountApi().deleteAccountRequest("token-v2").execute().code());
        assertEquals("token-v2", authorizations.get("/v2/me/delete-request"));

        Map<String, String> login = new HashMap<>();
        login.put("provider", "Cognito");
        login.put("id_token", "id-token");
        V1TokenResponse token = CredentialsHolder.getAccountApi().getV1Token(login).execute().body();
        // Parsed from the canned phantom answer, which gives restful_token "rt" and
        // onesignal_user_id "os".
        assertTrue(token.isLegal());
        assertEquals("rt", token.restful_token);
        assertEquals("os", token.onesignal_user_id);
        // contains rather than equals, because a HashMap with two entries does not fix their order
        // in the JSON.
        assertTrue(bodies.get("/v2/my/phantom").contains("\"id_token\":\"id-token\""));
    }
}
