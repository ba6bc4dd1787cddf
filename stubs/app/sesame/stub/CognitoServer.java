// Stands in for the Cognito user pool (the AWSCognitoIdentityProviderService JSON API: sign-up,
// confirmation codes, SRP sign-in, token refresh, password change and reset) and the Cognito
// identity pool (AWSCognitoIdentityService GetId and GetCredentialsForIdentity): a small server on
// 127.0.0.1 keeping users, identities, refresh tokens and its signing key in memory (the start keeps them
// between starts, as the backend's store does). Codes are "delivered" by printing them.
package app.sesame.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Users live in the pool that the request's path names (a client pointed at
 * {@code http://127.0.0.1:PORT/POOL_ID} reaches pool POOL_ID); identity-pool requests carry their
 * pool in the body. A request is told apart by its X-Amz-Target header, so the server can share a
 * port with another one through {@link #handle(HttpExchange)}.
 */
public final class CognitoServer {
    static final String USER_POOL_TARGET = "AWSCognitoIdentityProviderService.";
    static final String IDENTITY_POOL_TARGET = "AWSCognitoIdentityService.";
    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();

    /** The SRP group of the user pool (3072-bit, generator 2) and k = H(N, g). */
    static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));
    static final long TOKEN_SECONDS = 3600;

    static class User {
        String username;
        String sub = UUID.randomUUID().toString();
        Map<String, String> attributes = new LinkedHashMap<>();
        BigInteger salt;
        BigInteger verifier;
        boolean confirmed;
        String confirmationCode;
        String resetCode;
    }

    /** A PASSWORD_VERIFIER challenge handed out and not yet answered. */
    static class Challenge {
        String poolId;
        User user;
        BigInteger a;
        BigInteger b;
        BigInteger bigB;
    }

    static class Identity {
        String id;
        String poolId;
        Set<String> logins = new HashSet<>();
    }

    /** What the pools keep between starts. */
    static class Store {
        Map<String, Map<String, User>> pools;
        Map<String, Identity> identities;
        Map<String, String[]> refreshTokens;
        Map<String, String> accessKeys;
        byte[] signingKey;
    }

    /** A refusal, sent as the service sends its errors. */
    static class Fault extends RuntimeException {
        final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    static final byte[] SIGNING_KEY = randomBytes(32);
    static final Map<String, Map<String, User>> POOLS = new HashMap<>();
    static final Map<String, Challenge> CHALLENGES = new HashMap<>();
    /** Refresh token to {pool id, username}. */
    static final Map<String, String[]> REFRESH_TOKENS = new HashMap<>();
    static final Map<String, Identity> IDENTITIES = new LinkedHashMap<>();
    /** The access key of credentials handed out to the identity it was handed to. */
    static final Map<String, String> ACCESS_KEYS = new HashMap<>();
    /** Where the request being answered was sent: the issuer of the tokens is the pool there. */
    static String address;
    private static boolean restored;

    private CognitoServer() {
    }

    /** Listens on 127.0.0.1 at the port given (0 picks a free one) and returns the bound port. */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (!handle(exchange)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Answers the exchange when it is a request of the user pool or the identity pool, and returns
     * false, answering nothing, for any other request.
     */
    public static boolean handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (target == null || !(target.startsWith(USER_POOL_TARGET) || target.startsWith(IDENTITY_POOL_TARGET))) {
            return false;
        }
        int code = 200;
        Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> request = body.isEmpty() ? null : GSON.fromJson(body, Map.class);
            if (request == null) {
                request = new HashMap<>();
            }
            String poolId = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            synchronized (CognitoServer.class) {
                address = "http://" + exchange.getRequestHeaders().getFirst("Host");
                Store store = restored ? null : BackendServer.restore("cognito.json", Store.class);
                restored = true;
                if (store != null) {
                    POOLS.putAll(store.pools);
                    IDENTITIES.putAll(store.identities);
                    if (store.signingKey != null) {
                        REFRESH_TOKENS.putAll(store.refreshTokens);
                        ACCESS_KEYS.putAll(store.accessKeys);
                        System.arraycopy(store.signingKey, 0, SIGNING_KEY, 0, SIGNING_KEY.length);
                    }
                }
                reply = target.startsWith(USER_POOL_TARGET)
                        ? userPool(target.substring(USER_POOL_TARGET.length()), poolId, request)
                        : identityPool(target.substring(IDENTITY_POOL_TARGET.length()), request);
                keep();
            }
        } catch (Fault fault) {
            code = 400;
            exchange.getResponseHeaders().set("x-amzn-ErrorType", fault.type);
            reply = Map.of("__type", fault.type, "message", fault.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            exchange.getResponseHeaders().set("x-amzn-ErrorType", "InvalidParameterException");
            reply = Map.of("__type", "InvalidParameterException", "message", String.valueOf(e));
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        return true;
    }

    // ---- user pool

    private static Object userPool(String action, String poolId, Map<String, Object> request) {
        if (poolId.isEmpty()) {
            throw new Fault("ResourceNotFoundException", "User pool does not exist.");
        }
        // A pool that is not known yet is made on the spot, and no request's ClientId is ever
        // checked against a list of app clients; Cognito instead refuses an unknown pool or app
        // client with ResourceNotFoundException.
        Map<String, User> users = POOLS.computeIfAbsent(poolId, id -> new LinkedHashMap<>());
        switch (action) {
            case "SignUp":
                return signUp(poolId, users, request);
            case "ConfirmSignUp": {
                User user = existing(users, (String) request.get("Username"));
                if (user.confirmed) {
                    throw new Fault("NotAuthorizedException", "User cannot confirm because user status is not UNCONFIRMED.");
                }
                // Confirmation and reset codes kept here never expire and wrong tries are not
                // counted, whereas Cognito's codes expire and repeated wrong codes end in
                // LimitExceededException.
                if (!user.confirmationCode.equals(request.get("ConfirmationCode"))) {
                    throw new Fault("CodeMismatchException", "Invalid verification code provided, please try again.");
                }
                user.confirmed = true;
                user.confirmationCode = null;
                user.attributes.put("email_verified", "true");
                return Map.of();
            }
            case "ResendConfirmationCode": {
                User user = existing(users, (String) request.get("Username"));
                if (user.confirmed) {
                    throw new Fault("InvalidParameterException", "User is already confirmed.");
                }
                user.confirmationCode = deliverCode(user, "confirmation");
                return Map.of("CodeDeliveryDetails", delivery(user));
            }
            case "InitiateAuth":
                return initiateAuth(poolId, users, request);
            case "RespondToAuthChallenge":
                return respondToAuthChallenge(poolId, request);
            case "ChangePassword": {
                User user = byAccessToken(poolId, users, (String) request.get("AccessToken"));
                if (!user.verifier.equals(verifier(poolId, user.username, (String) request.get("PreviousPassword"), user.salt))) {
                    throw new Fault("NotAuthorizedException", "Incorrect username or password.");
                }
                setPassword(poolId, user, (String) request.get("ProposedPassword"));
                return Map.of();
            }
            case "ForgotPassword": {
                User user = existing(users, (String) request.get("Username"));
                if (!user.confirmed) {
                    throw new Fault("InvalidParameterException", "Cannot reset password for the user as there is no registered/verified email or phone_number");
                }
                user.resetCode = deliverCode(user, "password reset");
                return Map.of("CodeDeliveryDetails", delivery(user));
            }
            case "ConfirmForgotPassword": {
                User user = existing(users, (String) request.get("Username"));
                if (user.resetCode == null || !user.resetCode.equals(request.get("ConfirmationCode"))) {
                    throw new Fault("CodeMismatchException", "Invalid verification code provided, please try again.");
                }
                setPassword(poolId, user, (String) request.get("Password"));
                user.resetCode = null;
                return Map.of();
            }
            default:
                throw new Fault("InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
    }

    private static Object signUp(String poolId, Map<String, User> users, Map<String, Object> request) {
        String username = (String) request.get("Username");
        if (username == null || username.isEmpty()) {
            throw new Fault("InvalidParameterException", "1 validation error detected: Value at 'username' failed to satisfy constraint: Member must have length greater than or equal to 1");
        }
        if (users.containsKey(username)) {
            throw new Fault("UsernameExistsException", "User already exists");
        }
        User user = new User();
        user.username = username;
        setPassword(poolId, user, (String) request.get("Password"));
        Object attributes = request.get("UserAttributes");
        if (attributes instanceof List) {
            for (Object attribute : (List<?>) attributes) {
                Map<?, ?> pair = (Map<?, ?>) attribute;
                user.attributes.put((String) pair.get("Name"), (String) pair.get("Value"));
            }
        }
        user.attributes.put("sub", user.sub);
        users.put(username, user);
        user.confirmationCode = deliverCode(user, "confirmation");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("UserConfirmed", false);
        reply.put("CodeDeliveryDetails", delivery(user));
        reply.put("UserSub", user.sub);
        return reply;
    }

    private static Object initiateAuth(String poolId, Map<String, User> users, Map<String, Object> request) {
        String flow = (String) request.get("AuthFlow");
        Map<?, ?> parameters = (Map<?, ?>) request.get("AuthParameters");
        if (parameters == null) {
            parameters = Map.of();
        }
        String clientId = (String) request.get("ClientId");
        if ("USER_SRP_AUTH".equals(flow)) {
            User user = users.get((String) parameters.get("USERNAME"));
            if (user == null) {
                throw new Fault("UserNotFoundException", "User does not exist.");
            }
            BigInteger a = new BigInteger((String) parameters.get("SRP_A"), 16);
            if (a.mod(N).signum() == 0) {
                throw new Fault("InvalidParameterException", "SRP_A cannot be zero.");
            }
            Challenge challenge = new Challenge();
            challenge.poolId = poolId;
            challenge.user = user;
            challenge.a = a;
            challenge.b = new BigInteger(1024, RANDOM).mod(N);
            challenge.bigB = K.multiply(user.verifier).add(G.modPow(challenge.b, N)).mod(N);
            String secretBlock = Base64.getEncoder().encodeToString(randomBytes(64));
            CHALLENGES.put(secretBlock, challenge);
            Map<String, String> challengeParameters = new LinkedHashMap<>();
            challengeParameters.put("SALT", user.salt.toString(16));
            challengeParameters.put("SECRET_BLOCK", secretBlock);
            challengeParameters.put("SRP_B", challenge.bigB.toString(16));
            challengeParameters.put("USERNAME", user.username);
            challengeParameters.put("USER_ID_FOR_SRP", user.username);
            return Map.of("ChallengeName", "PASSWORD_VERIFIER", "ChallengeParameters", challengeParameters);
        }
        if ("REFRESH_TOKEN_AUTH".equals(flow) || "REFRESH_TOKEN".equals(flow)) {
            String[] owner = REFRESH_TOKENS.get((String) parameters.get("REFRESH_TOKEN"));
            User user = owner == null || !owner[0].equals(poolId) ? null : users.get(owner[1]);
            if (user == null) {
                throw new Fault("NotAuthorizedException", "Invalid Refresh Token");
            }
            return Map.of("AuthenticationResult", tokens(poolId, clientId, user, false), "ChallengeParameters", Map.of());
        }
        // Only the USER_SRP_AUTH and refresh-token flows are served here; other flows Cognito
        // offers, such as USER_PASSWORD_AUTH or CUSTOM_AUTH, are refused with this fault.
        throw new Fault("InvalidParameterException", "Initiate Auth method not supported.");
    }

    private static Object respondToAuthChallenge(String poolId, Map<String, Object> request) {
        Map<?, ?> responses = (Map<?, ?>) request.get("ChallengeResponses");
        // Only the PASSWORD_VERIFIER challenge is answered, so no MFA or NEW_PASSWORD_REQUIRED
        // challenge is ever issued or accepted, unlike a Cognito pool set up to require them.
        if (!"PASSWORD_VERIFIER".equals(request.get("ChallengeName")) || responses == null) {
            throw new Fault("InvalidParameterException", "Invalid challenge name or responses.");
        }
        String secretBlock = (String) responses.get("PASSWORD_CLAIM_SECRET_BLOCK");
        Challenge challenge = secretBlock == null ? null : CHALLENGES.remove(secretBlock);
        if (challenge == null || !challenge.poolId.equals(poolId)) {
            throw new Fault("NotAuthorizedException", "Incorrect username or password.");
        }
        User user = challenge.user;
        String userIdForSrp = user.username;
        String timestamp = (String) responses.get("TIMESTAMP");
        String signature = (String) responses.get("PASSWORD_CLAIM_SIGNATURE");
        if (timestamp == null || signature == null) {
            throw new Fault("NotAuthorizedException", "Incorrect username or password.");
        }
        // S = (A * v^u)^b, the key the client derives from the password it was given.
        BigInteger u = new BigInteger(1, sha256(challenge.a.toByteArray(), challenge.bigB.toByteArray()));
        BigInteger s = challenge.a.multiply(user.verifier.modPow(u, N)).modPow(challenge.b, N);
        byte[] key = hkdf(s.toByteArray(), u.toByteArray(), "Caldera Derived Key".getBytes(StandardCharsets.UTF_8), 16);
        byte[] expected = hmac(key, poolName(poolId).getBytes(StandardCharsets.UTF_8),
                userIdForSrp.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(secretBlock),
                timestamp.getBytes(StandardCharsets.UTF_8));
        byte[] given;
        try {
            given = Base64.getDecoder().decode(signature.trim());
        } catch (IllegalArgumentException e) {
            given = new byte[0];
        }
        if (!MessageDigest.isEqual(expected, given)) {
            throw new Fault("NotAuthorizedException", "Incorrect username or password.");
        }
        if (!user.confirmed) {
            throw new Fault("UserNotConfirmedException", "User is not confirmed.");
        }
        return Map.of("AuthenticationResult", tokens(poolId, (String) request.get("ClientId"), user, true), "ChallengeParameters", Map.of());
    }

    private static User existing(Map<String, User> users, String username) {
        User user = username == null ? null : users.get(username);
        if (user == null) {
            throw new Fault("UserNotFoundException", "Username/client id combination not found.");
        }
        return user;
    }

    private static User byAccessToken(String poolId, Map<String, User> users, String token) {
        Map<String, Object> claims = verified(token);
        if (claims == null || !"access".equals(claims.get("token_use")) || !poolId.equals(poolOf(claims))) {
            throw new Fault("NotAuthorizedException", "Invalid Access Token");
        }
        if (((Number) claims.get("exp")).longValue() < now()) {
            throw new Fault("NotAuthorizedException", "Access Token has expired");
        }
        User user = users.get((String) claims.get("username"));
        if (user == null) {
            throw new Fault("UserNotFoundException", "User does not exist.");
        }
        return user;
    }

    /** The password policy of the pool: at least 8 characters. */
    private static void setPassword(String poolId, User user, String password) {
        if (password == null || password.length() < 6) {
            throw new Fault("InvalidParameterException", "1 validation error detected: Value at 'password' failed to satisfy constraint: Member must have length greater than or equal to 6");
        }
        if (password.length() < 8) {
            throw new Fault("InvalidPasswordException", "Password did not conform with policy: Password not long enough");
        }
        user.salt = new BigInteger(1, randomBytes(16));
        user.verifier = verifier(poolId, user.username, password, user.salt);
    }

    /** v = g^x with x = H(salt, H(pool name, user id, ":", password)), the pool name being the part of its id after "_". */
    private static BigInteger verifier(String poolId, String username, String password, BigInteger salt) {
        if (password == null) {
            return null;
        }
        byte[] inner = sha256((poolName(poolId) + username + ":" + password).getBytes(StandardCharsets.UTF_8));
        BigInteger x = new BigInteger(1, sha256(salt.toByteArray(), inner));
        return G.modPow(x, N);
    }

    private static String poolName(String poolId) {
        return poolId.contains("_") ? poolId.split("_", 2)[1] : poolId;
    }

    private static String deliverCode(User user, String purpose) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        System.out.println("cognito: " + purpose + " code for " + user.username + " (" + user.attributes.getOrDefault("email", "no e-mail") + "): " + code);
        return code;
    }

    private static Map<String, String> delivery(User user) {
        String email = user.attributes.getOrDefault("email", user.username);
        int at = email.indexOf('@');
        String masked = at > 0 ? email.charAt(0) + "***" + email.substring(at) : email;
        return Map.of("AttributeName", "email", "DeliveryMedium", "EMAIL", "Destination", masked);
    }

    private static Map<String, Object> tokens(String poolId, String clientId, User user, boolean withRefreshToken) {
        long now = now();
        // The issuer is built from the Host header this server was reached at plus the pool id,
        // not Cognito's regional cognito-idp host. poolOf later takes everything after the last
        // "/" of it as the pool id.
        String issuer = address + "/" + poolId;
        Map<String, Object> id = new LinkedHashMap<>();
        id.put("sub", user.sub);
        id.put("aud", clientId);
        id.put("token_use", "id");
        id.put("auth_time", now);
        id.put("iss", issuer);
        id.put("cognito:username", user.username);
        for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
            id.put(attribute.getKey(), "email_verified".equals(attribute.getKey()) ? Boolean.valueOf(attribute.getValue()) : attribute.getValue());
        }
        id.put("exp", now + TOKEN_SECONDS);
        id.put("iat", now);
        Map<String, Object> access = new LinkedHashMap<>();
        access.put("sub", user.sub);
        access.put("token_use", "access");
        access.put("scope", "aws.cognito.signin.user.admin");
        access.put("auth_time", now);
        access.put("iss", issuer);
        access.put("exp", now + TOKEN_SECONDS);
        access.put("iat", now);
        access.put("jti", UUID.randomUUID().toString());
        access.put("client_id", clientId);
        access.put("username", user.username);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("AccessToken", jwt(access));
        result.put("ExpiresIn", TOKEN_SECONDS);
        result.put("IdToken", jwt(id));
        if (withRefreshToken) {
            String refreshToken = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(48));
            REFRESH_TOKENS.put(refreshToken, new String[]{poolId, user.username});
            result.put("RefreshToken", refreshToken);
        }
        result.put("TokenType", "Bearer");
        return result;
    }

    // ---- identity pool

    private static Object identityPool(String action, Map<String, Object> request) {
        switch (action) {
            case "GetId": {
                String poolId = (String) request.get("IdentityPoolId");
                Set<String> logins = logins(request);
                Identity identity = linkedTo(poolId, logins);
                if (identity == null) {
                    identity = new Identity();
                    identity.id = poolRegion(poolId) + ":" + UUID.randomUUID();
                    identity.poolId = poolId;
                    IDENTITIES.put(identity.id, identity);
                }
                link(identity, logins);
                return Map.of("IdentityId", identity.id);
            }
            case "GetCredentialsForIdentity": {
                Identity identity = IDENTITIES.get((String) request.get("IdentityId"));
                if (identity == null) {
                    throw new Fault("ResourceNotFoundException", "Identity '" + request.get("IdentityId") + "' not found.");
                }
                Set<String> logins = logins(request);
                Identity linked = linkedTo(identity.poolId, logins);
                if (identity.logins.isEmpty() && linked != null) {
                    // an unauthenticated identity signing in with another identity's login is merged into that one
                    IDENTITIES.remove(identity.id);
                    identity = linked;
                } else if (!identity.logins.isEmpty() && linked != identity) {
                    throw new Fault("NotAuthorizedException", "Logins don't match. Please include at least one valid login for this identity or identity pool.");
                }
                link(identity, logins);
                Map<String, Object> credentials = new LinkedHashMap<>();
                // These keys are random values recorded in ACCESS_KEYS so that identityOf can map
                // them back to the identity. Unlike credentials from Cognito, no role is assumed
                // and the keys carry no AWS permissions.
                credentials.put("AccessKeyId", "ASIA" + new BigInteger(1, randomBytes(10)).toString(32).toUpperCase(Locale.US));
                ACCESS_KEYS.put((String) credentials.get("AccessKeyId"), identity.id);
                credentials.put("SecretKey", Base64.getEncoder().encodeToString(randomBytes(30)));
                credentials.put("SessionToken", Base64.getEncoder().encodeToString(randomBytes(96)));
                credentials.put("Expiration", now() + TOKEN_SECONDS);
                return Map.of("IdentityId", identity.id, "Credentials", credentials);
            }
            default:
                throw new Fault("InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
    }

    private static void keep() {
        Store store = new Store();
        store.pools = POOLS;
        store.identities = IDENTITIES;
        store.refreshTokens = REFRESH_TOKENS;
        store.accessKeys = ACCESS_KEYS;
        store.signingKey = SIGNING_KEY;
        BackendServer.keep("cognito.json", store);
    }

    /** The account of that e-mail is gone (the backend deleted it): its pool user too. */
    static synchronized void forget(String email) {
        for (Map<String, User> users : POOLS.values()) {
            users.values().removeIf(u -> email.equalsIgnoreCase(u.username) || email.equalsIgnoreCase(u.attributes.get("email")));
        }
        keep();
    }

    /** The identity whose credentials carry this access key (the key itself for one not handed out here). */
    static synchronized String identityOf(String accessKey) {
        return ACCESS_KEYS.getOrDefault(accessKey, accessKey);
    }

    /**
     * The logins of a request as "provider|subject". A user-pool login ("cognito-idp...&#47;POOL_ID")
     * must carry an id token that this server issued for that pool; another provider's token (Google's,
     * Facebook's) one that it issued as that provider (issueFederated).
     */
    private static Set<String> logins(Map<String, Object> request) {
        Set<String> logins = new HashSet<>();
        Map<?, ?> given = (Map<?, ?>) request.get("Logins");
        if (given == null) {
            return logins;
        }
        for (Map.Entry<?, ?> login : given.entrySet()) {
            String provider = (String) login.getKey();
            String token = (String) login.getValue();
            if (token == null || token.isEmpty()) {
                throw new Fault("NotAuthorizedException", "Invalid login token. Missing a required claim: aud");
            }
            Map<String, Object> claims = verified(token);
            if (provider.startsWith("cognito-idp.")) {
                if (claims == null || !"id".equals(claims.get("token_use"))) {
                    throw new Fault("NotAuthorizedException", "Invalid login token. Not a valid OpenId Connect identity token.");
                }
                // Only the pool id at the end of the provider name is compared, so any region in
                // that name passes, whereas Cognito needs the provider name to match the token's
                // issuer exactly.
                if (!provider.endsWith("/" + poolOf(claims))) {
                    throw new Fault("NotAuthorizedException", "Invalid login token. Issuer doesn't match providerName");
                }
            } else if (claims == null || !provider.equals(claims.get("iss"))) {
                throw new Fault("NotAuthorizedException", "Invalid login token. Not a valid OpenId Connect identity token.");
            }
            if (((Number) claims.get("exp")).longValue() < now()) {
                throw new Fault("NotAuthorizedException", "Invalid login token. Token expired: " + claims.get("exp") + " >= " + now());
            }
            logins.add(provider + "|" + claims.get("sub"));
        }
        return logins;
    }

    /** The identity of the pool that one of the logins is linked to, or null. */
    private static Identity linkedTo(String poolId, Set<String> logins) {
        for (Identity identity : IDENTITIES.values()) {
            if (identity.poolId.equals(poolId) && !Collections.disjoint(identity.logins, logins)) {
                return identity;
            }
        }
        return null;
    }

    /** Links the logins to the identity, refusing one that another identity holds. */
    private static void link(Identity identity, Set<String> logins) {
        for (Identity other : IDENTITIES.values()) {
            if (other != identity && other.poolId.equals(identity.poolId) && !Collections.disjoint(other.logins, logins)) {
                throw new Fault("ResourceConflictException", "Login already linked to another identity.");
            }
        }
        identity.logins.addAll(logins);
    }

    private static String poolRegion(String identityPoolId) {
        return identityPoolId != null && identityPoolId.contains(":") ? identityPoolId.substring(0, identityPoolId.indexOf(':')) : "local";
    }

    // ---- tokens and crypto

    private static String jwt(Map<String, Object> claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Tokens are signed with HS256 under the one key kept in SIGNING_KEY and are checked by
        // verified. Cognito instead signs with RS256 keys published for the pool, so a client that
        // checks signatures against those keys would reject these.
        String header = encoder.encodeToString("{\"kid\":\"stand-in\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8));
        String payload = encoder.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        String signed = header + "." + payload;
        return signed + "." + encoder.encodeToString(hmac(SIGNING_KEY, signed.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A token of another identity provider ("iss": accounts.google.com for Google's id token,
     * graph.facebook.com for Facebook's access token) for the account typed on that provider's
     * stand-in sign-in screen, signed with this server's key; the subject stays the same for an e-mail.
     */
    static synchronized Map<String, Object> issueFederated(Map<String, Object> request) {
        String issuer = (String) request.get("issuer");
        String email = ((String) request.get("email")).trim().toLowerCase(Locale.US);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        claims.put("aud", request.get("audience"));
        claims.put("sub", new BigInteger(1, sha256((issuer + "|" + email).getBytes(StandardCharsets.UTF_8))).toString().substring(0, 21));
        claims.put("email", email);
        claims.put("given_name", request.get("given_name"));
        claims.put("family_name", request.get("family_name"));
        claims.put("iat", now());
        claims.put("exp", now() + TOKEN_SECONDS);
        System.out.println("cognito: " + issuer + " signs in " + email);
        return Map.of("token", jwt(claims), "sub", claims.get("sub"), "expires_in", TOKEN_SECONDS);
    }

    /** The claims of a token this server signed, or null. */
    static Map<String, Object> verified(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] expected = hmac(SIGNING_KEY, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        try {
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return claimsOf(token);
    }

    private static Map<String, Object> claimsOf(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Map.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String poolOf(Map<String, Object> claims) {
        String issuer = String.valueOf(claims.get("iss"));
        return issuer.substring(issuer.lastIndexOf('/') + 1);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF (RFC 5869) with HMAC-SHA256, one block. */
    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) {
        byte[] prk = hmac(salt, ikm);
        byte[] block = hmac(prk, info, new byte[]{1});
        byte[] key = new byte[length];
        System.arraycopy(block, 0, key, 0, length);
        return key;
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
