// Stands in for the vendor's MQTT broker (ssl://mqtt.vendor.example:8883): a Moquette broker in this
// process on 127.0.0.1, speaking MQTT 3.1.1 over TLS with client certificates (mutual TLS), and the
// certificate authority behind "my/xmpp {type: pki_reg}", which issues the client certificates.
package app.sesame.stub;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;

/**
 * The broker listens on 127.0.0.1 at the port of the app's broker URI (8883: the "sesame.local"
 * setting changes only the host of an ssl:// URI). Its server certificate is build/certs/localhost.p12
 * (CN localhost, SAN localhost and 127.0.0.1, signed by the stand-ins' CA, which the app ships as
 * raw/mqtt_ca). A client must present a certificate signed by that same CA (build/certs/ca.pem);
 * {@link #issueClientKeyStore} makes one from build/certs/ca.key. Any topic may be read and written.
 */
public final class MqttBroker {
    /** The port of ssl://mqtt.vendor.example:8883, which the app keeps when it points the host here. */
    public static final int PORT = 8883;
    static final String CERTS = "build/certs";
    /** The app opens the PKCS#12 file with an empty password (MqttManager.emptyChars) and its key with none. */
    static final char[] CLIENT_PASSWORD = new char[0];
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Server server;
    private static X509Certificate caCert;
    private static PrivateKey caKey;

    private MqttBroker() {
    }

    /**
     * Starts the broker once per process on 127.0.0.1:port. A port already taken (another start on this
     * machine) is reported and skipped, so the rest of the stand-ins still come up. Returns the port, or -1.
     */
    public static synchronized int start(int port) throws Exception {
        if (server != null) {
            return server.getSslPort();
        }
        SSLContext tls = serverContext();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "disabled");
        props.setProperty("websocket_port", "disabled");
        props.setProperty("ssl_port", Integer.toString(port));
        props.setProperty("need_client_auth", "true");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("use_metrics", "false");
        props.setProperty("use_bugsnag", "false");
        props.setProperty("netty.epoll", "false");
        Server broker = new Server();
        List<InterceptHandler> handlers = List.of(new Log());
        IAuthenticator anyone = (clientId, username, password) -> true;
        IAuthorizatorPolicy everything = new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return true;
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return true;
            }
        };
        try {
            broker.startServer(new MemoryConfig(props), handlers,
                    () -> new JdkSslContext(tls, false, null, IdentityCipherSuiteFilter.INSTANCE, null, ClientAuth.REQUIRE, null, false),
                    anyone, everything);
        } catch (Exception e) {
            if (rootCause(e) instanceof BindException) {
                System.err.println("mqtt: port " + port + " is taken; no MQTT broker in this process");
                broker.stopServer();
                return -1;
            }
            throw e;
        }
        server = broker;
        System.out.println("mqtt: broker on ssl://127.0.0.1:" + port + " (client certificates from the stand-ins' CA)");
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }

    /** Publishes as the broker (for a gateway stand-in): QoS 1, not retained. */
    public static void publish(String topic, byte[] payload) {
        Server broker = server;
        if (broker == null) {
            throw new IllegalStateException("no MQTT broker running");
        }
        MqttPublishMessage message = MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload)).build();
        broker.internalPublish(message, "stand-in");
    }

    /**
     * The MQTT client id of a user: 6 lower-case hex digits. MqttManager cuts fixed offsets from the
     * topics "gw/&lt;cid&gt;/&lt;gateway cn&gt;/…" (10-16) and "gw/&lt;cid&gt;/v2/result/&lt;id&gt;" (20-26),
     * which fit only a 6-character client id.
     */
    public static String clientId(String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 6);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@link #issueClientKeyStore} as Base64 (no line breaks), the "result" of pki_reg. */
    public static String issueClientKeyStoreBase64(String commonName) {
        return Base64.getEncoder().encodeToString(issueClientKeyStore(commonName));
    }

    /**
     * A PKCS#12 key store (password empty, alias "client") holding a new RSA key and its certificate
     * "CN=commonName" for TLS client authentication, signed by the stand-ins' CA, followed by the CA's.
     */
    public static synchronized byte[] issueClientKeyStore(String commonName) {
        try {
            loadCa();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            KeyPair pair = generator.generateKeyPair();
            X509Certificate cert = sign(commonName, pair);
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("client", pair.getPrivate(), CLIENT_PASSWORD, new Certificate[]{cert, caCert});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, CLIENT_PASSWORD);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("cannot issue a client certificate for " + commonName, e);
        }
    }

    /**
     * TLS for a device stand-in that connects as a client (the gateway): a new certificate "CN=commonName"
     * from {@link #issueClientKeyStore}, trusting the CA, from the process's first providers, as the app's own
     * MQTT client gets them.
     */
    public static SSLSocketFactory clientSocketFactory(String commonName) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new java.io.ByteArrayInputStream(issueClientKeyStore(commonName)), CLIENT_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, CLIENT_PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), RANDOM);
        return tls.getSocketFactory();
    }

    /**
     * TLS server side from Conscrypt, as the clients get theirs under Robolectric (it puts Conscrypt first
     * among the security providers), with its default protocols and ciphers. The JDK's own TLS would take
     * Conscrypt's key pairs for an (EC)DHE key share and fail, and its RSA key exchange is disabled on
     * JDKs whose java.security lists TLS_RSA_* among jdk.tls.disabledAlgorithms.
     */
    private static SSLContext serverContext() throws Exception {
        loadCa();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CERTS + "/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "changeit".toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), RANDOM);
        return tls;
    }

    private static void loadCa() throws Exception {
        if (caCert != null) {
            return;
        }
        try (InputStream in = new FileInputStream(CERTS + "/ca.pem")) {
            caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        String pem = new String(Files.readAllBytes(Paths.get(CERTS, "ca.key")), StandardCharsets.US_ASCII);
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    private static X509Certificate sign(String commonName, KeyPair pair) throws Exception {
        byte[] sha256WithRsa = seq(oid("1.2.840.113549.1.1.11"), new byte[]{0x05, 0x00});
        long now = System.currentTimeMillis();
        byte[] tbs = seq(
                tlv(0xA0, integer(BigInteger.valueOf(2))),
                integer(new BigInteger(64, RANDOM).setBit(63)),
                sha256WithRsa,
                caCert.getSubjectX500Principal().getEncoded(),
                seq(time(new Date(now - 86_400_000L)), time(new Date(Math.min(now + 3650L * 86_400_000L, caCert.getNotAfter().getTime())))),
                seq(tlv(0x31, seq(oid("2.5.4.3"), tlv(0x0C, commonName.getBytes(StandardCharsets.UTF_8))))),
                pair.getPublic().getEncoded(),
                tlv(0xA3, seq(
                        extension("2.5.29.19", true, seq()),
                        // digitalSignature and keyEncipherment
                        extension("2.5.29.15", true, new byte[]{0x03, 0x02, 0x05, (byte) 0xA0}),
                        // TLS client authentication
                        extension("2.5.29.37", false, seq(oid("1.3.6.1.5.5.7.3.2"))))));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey);
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] der = seq(tbs, sha256WithRsa, tlv(0x03, bits));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        cert.verify(caCert.getPublicKey());
        return cert;
    }

    private static byte[] extension(String id, boolean critical, byte[] value) throws IOException {
        return critical
                ? seq(oid(id), new byte[]{0x01, 0x01, (byte) 0xFF}, tlv(0x04, value))
                : seq(oid(id), tlv(0x04, value));
    }

    private static byte[] time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] integer(BigInteger value) {
        return tlv(0x02, value.toByteArray());
    }

    private static byte[] oid(String dotted) throws IOException {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]);
            byte[] groups = new byte[10];
            int n = 0;
            do {
                groups[n++] = (byte) (value & 0x7F);
                value >>>= 7;
            } while (value != 0);
            for (int j = n - 1; j >= 0; j--) {
                out.write(groups[j] | (j == 0 ? 0 : 0x80));
            }
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] seq(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return tlv(0x30, out.toByteArray());
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static Throwable rootCause(Throwable e) {
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        return e;
    }

    /** One line for each connect, subscribe and publish, like the other stand-ins' logs. */
    private static final class Log extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "sesame-log";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            System.out.println("mqtt: connect " + msg.getClientID());
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            System.out.println("mqtt: disconnect " + msg.getClientID());
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            System.out.println("mqtt: " + msg.getClientID() + " subscribes " + msg.getTopicFilter() + " qos " + msg.getRequestedQos());
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                System.out.println("mqtt: " + msg.getClientID() + " publishes " + msg.getTopicName() + " (" + msg.getPayload().readableBytes() + " bytes)");
            } finally {
                super.onPublish(msg);
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            System.err.println("mqtt: " + error);
        }
    }
}
