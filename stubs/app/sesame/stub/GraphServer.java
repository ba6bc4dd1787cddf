// Stands in for Facebook's Graph API (graph.facebook.com, which the phone's network reaches at /_graph on the
// stand-ins' host): the app settings and app events that the Facebook SDK sends on its own, and "me" and its
// permissions for an access token that the stand-ins issued (the Facebook app's stand-in signs in with one).
// Other requests get Graph's error answer.
package app.sesame.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GraphServer {
    private GraphServer() {
    }

    /** Answers a Graph request (/_graph/VERSION/NODE[/EDGE]) and returns false for any other request. */
    public static boolean handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/_graph/")) {
            return false;
        }
        exchange.getRequestBody().readAllBytes();
        String[] p = path.substring("/_graph/".length()).split("/");
        String node = p.length > 1 ? p[1] : "";
        String edge = p.length > 2 ? p[2] : "";
        Map<String, String> query = BackendServer.queryOf(exchange.getRequestURI());
        System.out.println("graph: " + exchange.getRequestMethod() + " " + node + (edge.isEmpty() ? "" : "/" + edge));
        int code = 200;
        Object reply;
        if (node.equals("me")) {
            Map<String, Object> claims = CognitoServer.verified(query.get("access_token"));
            if (claims == null || !"graph.facebook.com".equals(claims.get("iss"))) {
                code = 400;
                reply = error("Invalid OAuth access token.", 190);
            } else if (edge.equals("permissions")) {
                reply = Map.of("data", List.of(Map.of("permission", "email", "status", "granted"),
                        Map.of("permission", "public_profile", "status", "granted")));
            } else {
                Map<String, Object> me = new LinkedHashMap<>();
                me.put("id", claims.get("sub"));
                me.put("email", claims.get("email"));
                me.put("first_name", claims.get("given_name"));
                me.put("last_name", claims.get("family_name"));
                me.put("name", claims.get("given_name") + " " + claims.get("family_name"));
                reply = me;
            }
        } else if (edge.equals("activities")) {
            reply = Map.of("success", true);
        } else if (!node.isEmpty() && edge.isEmpty()) {
            // the app's settings: none beyond its id
            reply = Map.of("id", node);
        } else {
            code = 400;
            reply = error("Unsupported request: " + path, 100);
        }
        byte[] out = BackendServer.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        return true;
    }

    private static Map<String, Object> error(String message, int code) {
        return Map.of("error", Map.of("message", message, "type", "OAuthException", "code", code));
    }
}
