// Stands in for Amazon SNS's mobile push (CreatePlatformEndpoint, SetEndpointAttributes: the query API that
// the AWS SDK's AmazonSNSClient posts as a form) and for Firebase Cloud Messaging's delivery to the phone:
// a message published to an endpoint waits for the endpoint's FCM token, and the phone's part takes the
// messages for its token from GET /_fcm/TOKEN. Endpoints and waiting messages are kept in sns.json under
// the start, as the backend keeps its store.
package app.sesame.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SnsServer {
    static class Store {
        /** Endpoint ARN to {token, enabled}. */
        Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
        /** FCM token to the messages waiting for it (their data: from, gcm.notification.title, .body). */
        Map<String, List<Map<String, String>>> waiting = new LinkedHashMap<>();
    }

    private static Store store;

    private SnsServer() {
    }

    private static Store store() {
        if (store == null) {
            try {
                store = BackendServer.restore("sns.json", Store.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            store = store == null ? new Store() : store;
        }
        return store;
    }

    /** Answers an SNS action (a form with Action) or the phone's FCM fetch, and returns false for any other request. */
    public static boolean handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String reply;
        synchronized (SnsServer.class) {
            if (path.startsWith("/_fcm/")) {
                List<Map<String, String>> messages = store().waiting.remove(path.substring("/_fcm/".length()));
                reply = BackendServer.GSON.toJson(messages == null ? List.of() : messages);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                reply = action(form);
            } else {
                return false;
            }
            BackendServer.keep("sns.json", store());
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/_fcm/") ? "application/json" : "text/xml");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        return true;
    }

    private static String action(Map<String, String> form) {
        String action = form.get("Action");
        String result = "";
        switch (action) {
            case "CreatePlatformEndpoint": {
                String arn = null;
                for (Map.Entry<String, Map<String, String>> e : store().endpoints.entrySet()) {
                    if (e.getValue().get("Token").equals(form.get("Token"))) {
                        arn = e.getKey();
                    }
                }
                if (arn == null) {
                    arn = "arn:aws:sns:us-west-1:000000000000:endpoint/GCM/sesame/" + UUID.randomUUID();
                    store().endpoints.put(arn, new HashMap<>(Map.of("Token", form.get("Token"), "Enabled", "true")));
                    System.out.println("sns: endpoint " + arn);
                }
                result = "<CreatePlatformEndpointResult><EndpointArn>" + arn + "</EndpointArn></CreatePlatformEndpointResult>";
                break;
            }
            case "SetEndpointAttributes": {
                Map<String, String> endpoint = store().endpoints.computeIfAbsent(form.get("EndpointArn"), a -> new HashMap<>());
                for (int i = 1; form.containsKey("Attributes.entry." + i + ".key"); i++) {
                    endpoint.put(form.get("Attributes.entry." + i + ".key"), form.get("Attributes.entry." + i + ".value"));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("SNS action not served: " + action);
        }
        return "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">" + result
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
    }

    /** A push to an enabled endpoint, waiting for its phone: the notification's title and body. */
    static synchronized void publish(String arn, String title, String body) {
        Map<String, String> endpoint = store().endpoints.get(arn);
        if (endpoint != null && "true".equals(endpoint.get("Enabled"))) {
            Map<String, String> message = new LinkedHashMap<>();
            message.put("from", "sns");
            message.put("gcm.notification.title", title);
            message.put("gcm.notification.body", body);
            store().waiting.computeIfAbsent(endpoint.get("Token"), t -> new ArrayList<>()).add(message);
            System.out.println("sns: push to " + arn + ": " + body);
            BackendServer.keep("sns.json", store());
        }
    }
}
