// Stands in for the backend HTTP API (AccountInterface and ServiceInterface, v1 and v2, and
// GatewayInterface) and the firmware host (FirmwareInterface): a small server on 127.0.0.1 keeping
// users, locks, keys, guests, gateways and history in memory and answering from what it was sent
// (the start keeps them between starts in the folder named by the system property "sesame.state");
// firmware files are served from the folder named by the system property "sesame.firmware".
package app.sesame.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One server for every base URL of the app: paths may start with "v1/" or "v2/" (the two account
 * clients share one store). Requests whose interface declares X-Authorization need a restful_token
 * that this server issued; the other per-user requests are answered for the user that the
 * request's signing key (or, unsigned, this machine) was bound to by its last "my/phantom" call.
 * A gateway is registered in two steps: reg0 answers sig1 = HMAC-SHA256 keyed with the gateway's
 * token over salt and the app's public key; reg1 accepts sig2 = HMAC-SHA256 keyed with the owner
 * key over sig1 (all hex), which only a gateway that derived the same owner key can give.
 */
public class BackendServer {
    /** History entries a request gets at most. */
    static final int HISTORY_PAGE = 20;
    /** How many keys (the owner's included) a lock takes: the stand-in's own figure. */
    static final int KEYS_PER_LOCK = 50;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Writes the stores with their transient fields, which replies leave out. */
    static final Gson STORE_GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    static final SecureRandom RANDOM = new SecureRandom();
    static final HexFormat HEX = HexFormat.of();
    static final Pattern SIGNING_KEY = Pattern.compile("Credential=([^/,\\s]+)");

    static class User {
        String id = UUID.randomUUID().toString();
        String email;
        String first_name;
        String last_name;
        String nickname;
        String avatar_url;
        /** Signed in once (a member invited by e-mail may not have). */
        boolean registered;
        transient String restfulToken;
        transient String xmppToken;
        transient String onesignalUserId;
        transient String deleteCode;
        transient Map<String, Map<String, Object>> federated = new LinkedHashMap<>();
        transient Map<String, Object> apps = new LinkedHashMap<>();
    }

    static class Device {
        String id = UUID.randomUUID().toString();
        String serial;
        String model;
        String ownerId;
        String nickname;
        String firmwareVersion;
        Object battery;
        Object locked;
        boolean apiEnabled;
        int apiVersion;
        String apiPassword;
        Map<String, List<Map<String, Object>>> history = new HashMap<>();
        List<Map<String, Object>> statusLog = new ArrayList<>();
    }

    static class Key {
        String accessId;
        String userId;
        String deviceId;
        String level;
        String nickname;
        String token;
        String period;
        String createdAt;
        boolean hide;
        boolean notification = true;
    }

    static class Gateway {
        String id;
        String ownerId;
        String token;
        String sig1;
        String nickname;
        String password;
        List<String> sesames = new ArrayList<>();

        /** Its BLE address (hex, as GatewayManager keys gateways): the hardware id ends with it. */
        String address() {
            return id.substring(id.length() - 12);
        }

        /** The gateway stand-in's MQTT client id (Gateway.commonName). */
        String commonName() {
            return MqttBroker.clientId(id);
        }
    }

    /** What the server keeps between starts. */
    static class Store {
        Map<String, User> users;
        Map<String, Device> devices;
        List<Key> keys;
        Map<String, Gateway> gateways;
        Map<String, String> sessions;
    }

    static class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final List<Key> keys = new ArrayList<>();
    final Map<String, Gateway> gateways = new LinkedHashMap<>();
    /** Signing key ("" for unsigned requests) to the user its last my/phantom call signed in. */
    final Map<String, String> sessions = new HashMap<>();
    final List<Map<String, Object>> promotionReports = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1 at the port given (0 picks a free one) and returns the bound port. */
    public int start(int port) throws IOException {
        Store kept = restore("backend.json", Store.class);
        if (kept != null) {
            users.putAll(kept.users);
            devices.putAll(kept.devices);
            keys.addAll(kept.keys);
            gateways.putAll(kept.gateways);
            if (kept.sessions != null) {
                sessions.putAll(kept.sessions);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Every host of the app is pointed at this one port, the Cognito pools' too.
        if (CognitoServer.handle(exchange) || PinpointServer.handle(exchange) || GraphServer.handle(exchange) || SnsServer.handle(exchange)) {
            return;
        }
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> json = body.isEmpty() ? new HashMap<>() : GSON.fromJson(body, Map.class);
            synchronized (this) {
                reply = route(exchange, json == null ? new HashMap<>() : json);
                keep();
            }
        } catch (RuntimeException e) {
            reply = error(400, e.toString());
        }
        byte[] out = reply.body instanceof byte[] ? (byte[]) reply.body
                : reply.body == null ? new byte[0] : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(HttpExchange exchange, Map<String, Object> body) {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().replaceAll("^/+|/+$", "").replaceFirst("^v[12]/", "");
        String[] p = path.split("/");
        Map<String, String> query = queryOf(uri);
        String route = method + " " + path;

        // Requests that carry no user.
        switch (route) {
            case "GET service/version-sesame":
                return ok(versionInfo());
            case "POST accounts/check-email":
                return ok(Map.of("is_registered", isRegistered((String) body.get("email"))));
            case "POST accounts/check-emails": {
                List<Boolean> registered = new ArrayList<>();
                for (Object email : (List<?>) body.get("emails")) {
                    registered.add(isRegistered((String) email));
                }
                return ok(Map.of("is_registered", registered));
            }
            case "POST my/phantom":
                return phantom(exchange, body);
            case "GET _special/jerming-v1": {
                // the promotion that promotion.json in the state folder gives ({url, icon, begin_at, end_at}), if any
                Path promotion = stateFile("promotion.json");
                try {
                    return promotion == null || !Files.exists(promotion) ? error(404, "no promotion for " + query.get("id"))
                            : ok(GSON.fromJson(Files.readString(promotion), Map.class));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            case "POST _oauth/token":
                // the token that Google's or Facebook's sign-in (their stand-ins) hands the app
                return ok(CognitoServer.issueFederated(body));
            case "POST _special/jerming-v1":
                promotionReports.add(body);
                System.out.println("backend: promotion seen by " + body.get("email") + " for " + body.get("duration") + " s");
                return ok(null);
            default:
                break;
        }
        if (method.equals("GET") && p.length == 2 && (p[0].equals("Sesame_Firmware") || p[0].equals("Gateway_Firmware"))) {
            Path file = Paths.get(System.getProperty("sesame.firmware", "firmware"), p[0], p[1]);
            try {
                if (p[0].equals("Sesame_Firmware") && p[1].equals("app.zip") && !Files.exists(file)) {
                    return ok(sesameFirmware(file.resolveSibling("info.json")));
                }
                return ok(Files.readAllBytes(file));
            } catch (IOException e) {
                return error(404, "no firmware file " + file);
            }
        }

        // Requests whose interface declares X-Authorization.
        if (p[0].equals("me") || p[0].equals("sesames") || p[0].equals("latest")) {
            User user = userByToken(exchange.getRequestHeaders().getFirst("X-Authorization"));
            if (user == null) {
                return error(401, "X-Authorization is not a token of this server");
            }
            if (p[0].equals("latest")) {
                return gatewayRequest(user, method, p, body);
            }
            if (route.equals("POST me/delete-request")) {
                user.deleteCode = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
                System.out.println("backend: account deletion code for " + user.email + ": " + user.deleteCode);
                return ok(null);
            }
            if (route.equals("DELETE me")) {
                if (user.deleteCode == null || !user.deleteCode.equals(body.get("code"))) {
                    return error(400, "wrong code");
                }
                deleteUser(user);
                return ok(null);
            }
            Device device = p.length == 3 ? deviceBySerial(p[1]) : null;
            Key own = device == null ? null : keyOf(user.id, device.id);
            if (own == null) {
                return error(403, "no key for " + path);
            }
            switch (method + " " + p[2]) {
                case "POST guests":
                case "POST managers": {
                    boolean manager = p[2].equals("managers");
                    if (!own.level.equals("OWNER") && (manager || !own.level.equals("MANAGER"))) {
                        return error(403, 11002, "only the owner or a manager invites to " + p[1]);
                    }
                    User member = userByEmail((String) body.get("email"), true);
                    if (keyOf(member.id, device.id) != null) {
                        return error(409, 11001, member.email + " already has a key of " + p[1]);
                    }
                    if (keys.stream().filter(k -> k.deviceId.equals(device.id)).count() >= KEYS_PER_LOCK) {
                        return error(409, 10001, p[1] + " has no room for more keys");
                    }
                    putKey(member, device, manager ? "MANAGER" : "GUEST", (String) body.get("nickname"), (String) body.get("password"), manager ? null : (String) body.get("period"));
                    return ok(null);
                }
                case "PUT settings":
                    if (body.get("notification") != null) {
                        own.notification = (Boolean) body.get("notification");
                    }
                    return ok(null);
                default:
                    return error(404, route);
            }
        }

        // Requests answered for the signed-in user of this signing key.
        User user = users.get(sessions.get(signingKey(exchange)));
        if (user == null) {
            return error(401, "not signed in");
        }
        switch (route) {
            case "GET my/profile":
                return ok(profile(user));
            case "PUT my/profile": {
                Map<?, ?> attrs = (Map<?, ?>) body.get("attributes");
                user.first_name = (String) attrs.get("first_name");
                user.last_name = (String) attrs.get("last_name");
                return ok(null);
            }
            case "GET my/federated":
                return ok(new ArrayList<>(user.federated.values()));
            case "POST my/federated":
                addFederated(user, (String) body.get("provider"), CognitoServer.verified((String) body.get("id_token")));
                return ok(null);
            case "DELETE my/federated":
                user.federated.remove((String) body.get("provider"));
                return ok(null);
            case "GET my/keychain":
                return ok(keychain(user));
            case "PUT my/keychain": {
                Key key = keyOf(user.id, (String) body.get("device_id"));
                if (key == null) {
                    return error(404, "no key for " + body.get("device_id"));
                }
                Map<?, ?> attrs = (Map<?, ?>) body.get("attributes");
                if (attrs.get("nickname") != null) {
                    key.nickname = (String) attrs.get("nickname");
                }
                if (attrs.get("hide") != null) {
                    key.hide = (Boolean) attrs.get("hide");
                }
                if (attrs.get("notification") != null) {
                    key.notification = (Boolean) attrs.get("notification");
                }
                return ok(null);
            }
            case "POST my/app":
                user.apps.put(String.valueOf(body.get("mobile_id")), body);
                return ok(null);
            case "POST my/xmpp":
                return xmpp(user, body);
            case "POST user": {
                List<Object> profiles = new ArrayList<>();
                for (Object token : (List<?>) body.get("users")) {
                    User u = users.get(String.valueOf(((List<?>) token).get(0)));
                    if (u != null) {
                        profiles.add(profile(u));
                    }
                }
                return ok(profiles);
            }
            default:
                break;
        }
        if (p[0].equals("my") && p.length == 3 && p[1].equals("devices") && method.equals("PUT")) {
            Device device = devices.get((String) body.get("device_id"));
            if (device == null || !user.id.equals(device.ownerId)) {
                return error(403, "not the owner of " + body.get("device_id"));
            }
            device.model = p[2];
            device.nickname = (String) ((Map<?, ?>) body.get("sesame")).get("nickname");
            return ok(null);
        }
        if (p[0].equals("device") && p.length >= 2) {
            Device device = devices.get(p[1]);
            if (device == null || keyOf(user.id, device.id) == null) {
                return error(403, "no key for " + p[1]);
            }
            return deviceRequest(user, device, method, path.substring(p[0].length() + p[1].length() + 1).replaceFirst("^/", ""), body, query);
        }
        return error(404, route);
    }

    private Reply deviceRequest(User user, Device device, String method, String rest, Map<String, Object> body, Map<String, String> query) {
        String[] p = rest.split("/");
        switch (method + " " + rest) {
            case "GET ":
                return ok(deviceInfo(device));
            case "PUT status": {
                Map<?, ?> sesame = (Map<?, ?>) body.get("sesame");
                if (sesame.containsKey("battery")) {
                    device.battery = sesame.get("battery");
                }
                if (sesame.containsKey("firmware_version")) {
                    device.firmwareVersion = (String) sesame.get("firmware_version");
                }
                if (sesame.containsKey("locked")) {
                    device.locked = sesame.get("locked");
                }
                return ok(null);
            }
            case "POST action/enable_v1_api":
                device.apiEnabled = true;
                device.apiVersion = 1;
                device.apiPassword = (String) body.get("api_password");
                return ok(null);
            case "POST action/disable_v1_api":
                device.apiEnabled = false;
                device.apiPassword = null;
                return ok(null);
            case "GET clients": {
                List<Object> clients = new ArrayList<>();
                for (Key key : keys) {
                    if (key.deviceId.equals(device.id)) {
                        User u = users.get(key.userId);
                        Map<String, Object> client = new LinkedHashMap<>();
                        client.put("access_id", key.accessId);
                        client.put("belongs_to", List.of(u.id, u.email));
                        client.put("created_at", key.createdAt);
                        client.put("role", key.level);
                        client.put("type", "TOKEN");
                        client.put("metadata", key.period == null ? Map.of() : Map.of("period", key.period));
                        clients.add(client);
                    }
                }
                return ok(clients);
            }
            case "POST clients":
                putKey(userByEmail((String) body.get("email"), true), device, String.valueOf(body.getOrDefault("role", "GUEST")), (String) body.get("nickname"), (String) body.get("password"), (String) body.get("period"));
                return ok(null);
            case "DELETE clients": {
                String accessId = ((String) body.get("access_id")).trim();
                boolean removed = keys.removeIf(k -> k.deviceId.equals(device.id) && k.accessId.equals(accessId) && !"OWNER".equals(k.level));
                return removed ? ok(null) : error(404, "no client " + accessId);
            }
            default:
                break;
        }
        if (p.length == 2 && p[0].equals("history")) {
            List<Map<String, Object>> entries = device.history.computeIfAbsent(p[1], c -> new ArrayList<>());
            if (method.equals("POST")) {
                Map<String, Object> entry = new LinkedHashMap<>((Map<String, Object>) body.get(p[1]));
                Map<?, ?> metadata = (Map<?, ?>) body.get("metadata");
                if (metadata != null && metadata.get("entry_point") != null) {
                    entry.put("entry_point", metadata.get("entry_point"));
                }
                entry.put("operator_id", List.of(user.id, user.email));
                entry.put("ingestion_at", System.currentTimeMillis() / 1000.0);
                entries.add(entry);
                // the lock's other users with notifications on hear of it on each of their phones
                for (Key key : keys) {
                    if (key.deviceId.equals(device.id) && !key.userId.equals(user.id) && key.notification && p[1].equals("lock")) {
                        for (Object app : users.get(key.userId).apps.values()) {
                            SnsServer.publish(String.valueOf(((Map<?, ?>) app).get("endpoint")), device.nickname,
                                    user.email + (Boolean.TRUE.equals(entry.get("locked")) ? " locked " : " unlocked ") + device.nickname);
                        }
                    }
                }
                return ok(null);
            }
            // a page of HISTORY_PAGE entries, newest first, older than t (the oldest the app holds; 0: the newest page)
            double before = Double.parseDouble(query.getOrDefault("t", "0"));
            List<Object> page = new ArrayList<>();
            for (int i = entries.size() - 1; i >= 0 && page.size() < HISTORY_PAGE; i--) {
                if (before <= 0 || (Double) entries.get(i).get("ingestion_at") < before) {
                    page.add(entries.get(i));
                }
            }
            return ok(Map.of(p[1], page));
        }
        return error(404, method + " device/" + device.id + "/" + rest);
    }

    private Reply gatewayRequest(User user, String method, String[] p, Map<String, Object> body) {
        if (p.length == 2 && method.equals("GET")) {
            List<Object> payload = new ArrayList<>();
            for (Gateway gateway : gateways.values()) {
                if (user.id.equals(gateway.ownerId)) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("common_name", gateway.commonName());
                    item.put("mac_addr", gateway.address());
                    item.put("nickname", gateway.nickname);
                    item.put("password", gateway.password);
                    item.put("sesames", Map.of("values", gateway.sesames));
                    payload.add(item);
                }
            }
            return gatewayOk(payload);
        }
        if (p.length != 4) {
            return gatewayError(404, String.join("/", p));
        }
        String id = p[2].toLowerCase(Locale.US);
        if (p[3].equals("reg0")) {
            Gateway gateway = gateways.get(id);
            if (gateway != null && gateway.ownerId != null && !user.id.equals(gateway.ownerId)) {
                return gatewayError(403, "gateway " + id + " has another owner");
            }
            // sig1 is keyed with the token the gateway itself hands out (the backend knows the token its
            // maker gave each gateway), not with the one the app sends
            gateway = new Gateway();
            gateway.id = id;
            gateway.token = app.sesame.stub.Gateway.factoryToken(id);
            gateway.sig1 = hmac(gateway.token, (String) body.get("salt") + body.get("pkey"));
            gateways.put(id, gateway);
            return gatewayOk(Map.of("sig", gateway.sig1));
        }
        Gateway gateway = gateways.get(id);
        // the app names a gateway by its hardware id or by its BLE address
        for (Gateway known : gateways.values()) {
            if (gateway == null && known.address().equals(id)) {
                gateway = known;
            }
        }
        if (gateway == null) {
            return gatewayError(404, "no gateway " + id);
        }
        if (p[3].equals("reg1")) {
            String ownerKey = (String) body.get("ownerkey");
            if (gateway.sig1 == null || !hmac(ownerKey, gateway.sig1).equalsIgnoreCase((String) body.get("sig"))) {
                return gatewayError(403, "sig2 does not match");
            }
            gateway.ownerId = user.id;
            gateway.password = ownerKey;
            gateway.nickname = id;
            return gatewayOk(Map.of());
        }
        if (!user.id.equals(gateway.ownerId)) {
            return gatewayError(403, "not the owner of gateway " + id);
        }
        switch (method + " " + p[3]) {
            case "POST rename":
                gateway.nickname = (String) body.get("new_name");
                return gatewayOk(Map.of());
            case "POST addsesame":
                gateway.sesames.remove((String) body.get("new_sesame"));
                gateway.sesames.add((String) body.get("new_sesame"));
                return gatewayOk(Map.of());
            case "POST delsesame":
                gateway.sesames.remove((String) body.get("old_sesame"));
                return gatewayOk(Map.of());
            case "GET unreg":
                gateways.remove(gateway.id);
                return gatewayOk(Map.of());
            default:
                return gatewayError(404, String.join("/", p));
        }
    }

    /** A gateway answer as RequestPayloadCallback reads it: "statusCode" 200 in the body, then the payload. */
    private static Reply gatewayOk(Object payload) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("statusCode", 200);
        body.put("payload", payload);
        return ok(body);
    }

    /** A refused gateway request as RequestPayloadCallback reads it: HTTP 200, the status in "statusCode",
     *  the code and message in the payload (handleError maps 401 and 403 to the app's codes). */
    private static Reply gatewayError(int code, String message) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("code", code);
        payload.put("message", message);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("statusCode", code);
        body.put("payload", payload);
        return ok(body);
    }

    /** HMAC-SHA256 keyed with the bytes of one hex string over the bytes of another, as hex. */
    private static String hmac(String keyHex, String dataHex) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HEX.parseHex(keyHex), "HmacSHA256"));
            return HEX.formatHex(mac.doFinal(HEX.parseHex(dataHex)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds the request's signing key to the user whose id_token it carries, creating the user on first sign-in. */
    private Reply phantom(HttpExchange exchange, Map<String, Object> body) {
        Map<String, Object> claims = CognitoServer.verified((String) body.get("id_token"));
        Object email = claims == null ? null : claims.get("email");
        if (email == null) {
            return error(401, "id_token not signed here or without an e-mail");
        }
        User user = userByEmail((String) email, true);
        if (user.restfulToken == null) {
            user.restfulToken = newToken();
            user.xmppToken = newToken();
            user.onesignalUserId = UUID.randomUUID().toString();
            user.first_name = (String) claims.get("given_name");
            user.last_name = (String) claims.get("family_name");
        }
        user.registered = true;
        addFederated(user, String.valueOf(body.get("provider")), claims);
        sessions.put(signingKey(exchange), user.id);
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("email", user.email);
        token.put("restful_token", user.restfulToken);
        token.put("xmpp_token", user.xmppToken);
        token.put("onesignal_user_id", user.onesignalUserId);
        return ok(token);
    }

    private Reply xmpp(User user, Map<String, Object> body) {
        String type = String.valueOf(body.get("type"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("command", type);
        Device device = deviceBySerial(String.valueOf(body.get("device_id")));
        if ((type.equals("dev_status") || type.equals("add_action_result")) && device != null && keyOf(user.id, device.id) != null) {
            device.statusLog.add(body);
            result.put("status", 200);
            result.put("result", "");
        } else if (type.equals("pki_reg")) {
            // The MQTT client key store (Base64 PKCS#12, empty password) for the broker stand-in; its CN
            // is the user's 6-character client id.
            result.put("status", 200);
            result.put("result", MqttBroker.issueClientKeyStoreBase64(MqttBroker.clientId(user.id)));
        } else {
            result.put("status", 400);
            result.put("result", "not served: " + type + " for " + body.get("device_id"));
        }
        return ok(result);
    }

    private Map<String, Object> versionInfo() {
        String minimal = System.getProperty("sesame.backend.minimal");
        if (minimal == null) {
            return Map.of();
        }
        List<Integer> parts = new ArrayList<>();
        for (String part : minimal.split("\\.")) {
            parts.add(Integer.parseInt(part));
        }
        return Map.of("android", Map.of("minimal", parts, "recommend", parts));
    }

    private List<Object> keychain(User user) {
        List<Object> list = new ArrayList<>();
        for (Key key : keys) {
            if (key.userId.equals(user.id)) {
                Device device = devices.get(key.deviceId);
                Map<String, Object> metadata = new LinkedHashMap<>();
                metadata.put("period", key.period);
                metadata.put("raw_token", key.token);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("access_id", key.accessId);
                item.put("access_level", key.level);
                item.put("device_id", device.id);
                item.put("device_model", device.model);
                item.put("hide", key.hide);
                item.put("key_metadata", metadata);
                item.put("key_type", "TOKEN");
                item.put("nickname", key.nickname);
                item.put("notification", key.notification);
                item.put("serial", device.serial);
                list.add(item);
            }
        }
        return list;
    }

    private Map<String, Object> deviceInfo(Device device) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("api_enabled", device.apiEnabled);
        info.put("api_version", device.apiVersion);
        info.put("firmware_version", device.firmwareVersion);
        for (Gateway gateway : gateways.values()) {
            if (gateway.sesames.contains(device.serial)) {
                // as the gateway list gives it: its BLE address and MQTT common name
                info.put("gateway", Map.of("common_name", gateway.commonName(), "serial", gateway.address()));
            }
        }
        info.put("id", device.id);
        info.put("model", device.model);
        info.put("organizations", List.of());
        info.put("owner", profile(users.get(device.ownerId)));
        info.put("serial", device.serial);
        return info;
    }

    private static Map<String, Object> profile(User user) {
        return GSON.fromJson(GSON.toJson(user), Map.class);
    }

    private void addFederated(User user, String provider, Map<String, Object> claims) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("first_name", claims == null ? null : claims.get("given_name"));
        attributes.put("last_name", claims == null ? null : claims.get("family_name"));
        attributes.put("avatar_url", claims == null ? null : claims.get("picture"));
        Map<String, Object> federated = new LinkedHashMap<>();
        federated.put("provider", provider);
        federated.put("identity", claims == null ? null : claims.get("sub"));
        federated.put("attributes", attributes);
        user.federated.put(provider, federated);
    }

    private void putKey(User user, Device device, String level, String nickname, String token, String period) {
        Key key = keyOf(user.id, device.id);
        if (key == null) {
            key = new Key();
            byte[] accessId = new byte[16];
            RANDOM.nextBytes(accessId);
            // a guest or manager stands on the lock under the id the inviting app gives it, its e-mail read as HexUtils reads it
            key.accessId = Base64.getEncoder().encodeToString(level.equals("OWNER") ? accessId : app.sesame.HexUtils.hexToBytes(user.email));
            key.userId = user.id;
            key.deviceId = device.id;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            key.createdAt = format.format(new Date());
            keys.add(key);
        }
        key.level = level;
        key.nickname = nickname;
        key.token = token;
        key.period = period;
    }

    /**
     * Registers a lock under its owner with the owner's key, as the XMPP bot's dev_reg does; the key's access
     * id is what the app writes into the lock for the owner (HexUtils.hexToBytes of the e-mail), in Base64.
     */
    synchronized Device addDevice(User owner, String serial, String nickname, String token) {
        Device device = deviceBySerial(serial);
        if (device == null) {
            device = new Device();
            device.serial = serial;
            devices.put(device.id, device);
        }
        device.ownerId = owner.id;
        device.nickname = nickname;
        putKey(owner, device, "OWNER", nickname, token, null);
        keyOf(owner.id, device.id).accessId = Base64.getEncoder().encodeToString(app.sesame.HexUtils.hexToBytes(owner.email));
        keep();
        return device;
    }

    /** Drops a lock and all its keys, as the XMPP bot's dev_unreg does. */
    synchronized void removeDevice(Device device) {
        keys.removeIf(k -> k.deviceId.equals(device.id));
        devices.remove(device.id);
        keep();
    }

    private void deleteUser(User user) {
        CognitoServer.forget(user.email);
        keys.removeIf(k -> k.userId.equals(user.id) || user.id.equals(devices.get(k.deviceId).ownerId));
        devices.values().removeIf(d -> user.id.equals(d.ownerId));
        sessions.values().removeIf(user.id::equals);
        users.remove(user.id);
    }

    void keep() {
        Store store = new Store();
        store.users = users;
        store.devices = devices;
        store.keys = keys;
        store.gateways = gateways;
        store.sessions = sessions;
        keep("backend.json", store);
    }

    /** The stand-ins' file of that name in the folder of the setting "sesame.state", or null when it is not set. */
    static Path stateFile(String name) {
        String folder = System.getProperty("sesame.state");
        return folder == null ? null : Paths.get(folder, name);
    }

    static <T> T restore(String name, Class<T> type) throws IOException {
        Path file = stateFile(name);
        return file == null || !Files.exists(file) ? null : STORE_GSON.fromJson(Files.readString(file), type);
    }

    static void keep(String name, Object store) {
        Path file = stateFile(name);
        try {
            if (file != null) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, STORE_GSON.toJson(store));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Key keyOf(String userId, String deviceId) {
        for (Key key : keys) {
            if (key.userId.equals(userId) && key.deviceId.equals(deviceId)) {
                return key;
            }
        }
        return null;
    }

    Device deviceBySerial(String serial) {
        for (Device device : devices.values()) {
            if (device.serial.equalsIgnoreCase(serial)) {
                return device;
            }
        }
        return null;
    }

    User userByEmail(String email, boolean create) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        if (!create) {
            return null;
        }
        User user = new User();
        user.email = email.toLowerCase(Locale.US);
        users.put(user.id, user);
        return user;
    }

    private User userByToken(String token) {
        for (User user : users.values()) {
            if (user.restfulToken != null && user.restfulToken.equals(token)) {
                return user;
            }
        }
        return null;
    }

    private boolean isRegistered(String email) {
        User user = email == null ? null : userByEmail(email, false);
        return user != null && user.registered;
    }

    /**
     * Who signed an AWS Signature Version 4 request: the Cognito identity of its access key (so refreshed
     * credentials stay signed in), or "" for an unsigned one.
     */
    private static String signingKey(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = SIGNING_KEY.matcher(authorization == null ? "" : authorization);
        // Only the access key named after "Credential=" is read, and the rest of the Authorization
        // header, the signature included, is never checked. An AWS Signature Version 4 verifier,
        // by contrast, recomputes the signature over the request and refuses one that does not
        // match. Here any request that names a known access key is answered for that key's Cognito
        // identity, and an unsigned request falls back to the "" session.
        return matcher.find() ? CognitoServer.identityOf(matcher.group(1)) : "";
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static Map<String, String> queryOf(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Reply error(int code, String message) {
        return error(code, code, message);
    }

    /** An error answer with the server's own code (the app maps e.g. 11001 to "already added"). */
    private static Reply error(int status, int code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        return new Reply(status, body);
    }

    /**
     * The lock's firmware update as info.json describes it, in the ZIP that Nordic's DFU library reads:
     * the image (its size, rounded down to whole words) and the init packet that SesameLock's
     * bootloader checks, with the version's date and the image's CRC.
     */
    private static byte[] sesameFirmware(Path info) throws IOException {
        Map<?, ?> described = GSON.fromJson(Files.readString(info), Map.class);
        String[] date = ((String) described.get("version")).split("-");
        byte[] image = new byte[((Number) described.get("size")).intValue() & ~3];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31 % 251);
        }
        java.nio.ByteBuffer init = java.nio.ByteBuffer.allocate(14).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0xFFFF).putShort((short) 0xFFFF)
                .put((byte) (Integer.parseInt(date[0]) - 2000)).put((byte) Integer.parseInt(date[1])).put((byte) Integer.parseInt(date[2])).put((byte) 0)
                .putShort((short) 1).putShort((short) 0xFFFE).putShort((short) SesameLock.crc16(image));
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream entries = new java.util.zip.ZipOutputStream(zip)) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}"
                    .getBytes(StandardCharsets.UTF_8));
            files.put("application.bin", image);
            files.put("application.dat", init.array());
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                entries.putNextEntry(new java.util.zip.ZipEntry(f.getKey()));
                entries.write(f.getValue());
                entries.closeEntry();
            }
        }
        return zip.toByteArray();
    }
}
