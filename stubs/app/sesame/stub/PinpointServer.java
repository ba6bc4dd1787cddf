// Stands in for Amazon Pinpoint's analytics API (UpdateEndpoint and PutEvents under /v1/apps/APP_ID/),
// which the AWS SDK's PinpointManager calls: it keeps the endpoints and the events that it is sent (in
// pinpoint.json under the start, as the backend keeps its store), prints each event's type, and answers
// each item Accepted, as the SDK reads it before dropping the events it holds.
package app.sesame.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PinpointServer {
    /** What is kept: the endpoints by id and the events in the order they came. */
    static class Store {
        Map<String, Object> endpoints = new LinkedHashMap<>();
        List<Map<String, Object>> events = new ArrayList<>();
    }

    static Store store;

    private PinpointServer() {
    }

    /** Answers the exchange when it is a Pinpoint request (path /v1/apps/...), and returns false otherwise. */
    public static boolean handle(HttpExchange exchange) throws IOException {
        String[] p = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        if (p.length < 4 || !p[0].equals("v1") || !p[1].equals("apps")) {
            return false;
        }
        Map<?, ?> request = BackendServer.GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (PinpointServer.class) {
            if (store == null) {
                store = BackendServer.restore("pinpoint.json", Store.class);
                store = store == null ? new Store() : store;
            }
            if (p[3].equals("endpoints")) {
                store.endpoints.put(p[p.length - 1], request);
                reply.put("MessageBody", Map.of("Message", "Accepted", "RequestID", UUID.randomUUID().toString()));
            } else {
                Map<String, Object> results = new LinkedHashMap<>();
                for (Map.Entry<?, ?> item : ((Map<?, ?>) request.get("BatchItem")).entrySet()) {
                    Map<?, ?> batch = (Map<?, ?>) item.getValue();
                    store.endpoints.put((String) item.getKey(), batch.get("Endpoint"));
                    Map<String, Object> accepted = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> event : ((Map<?, ?>) batch.get("Events")).entrySet()) {
                        Map<String, Object> kept = new LinkedHashMap<>((Map<String, Object>) event.getValue());
                        kept.put("EndpointId", item.getKey());
                        store.events.add(kept);
                        System.out.println("pinpoint: event " + kept.get("EventType"));
                        accepted.put((String) event.getKey(), Map.of("Message", "Accepted", "StatusCode", 202));
                    }
                    results.put((String) item.getKey(), Map.of("EndpointItemResponse", Map.of("Message", "Accepted", "StatusCode", 202),
                            "EventsItemResponse", accepted));
                }
                reply.put("Results", results);
            }
            BackendServer.keep("pinpoint.json", store);
        }
        byte[] out = BackendServer.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(202, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        return true;
    }
}
