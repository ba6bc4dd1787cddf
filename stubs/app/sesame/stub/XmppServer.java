// Stands in for the app's XMPP server (service xmpp.host.example): plain TCP, then STARTTLS with a
// certificate that the CA of raw/ca.pem signed, SASL PLAIN with the xmpp_token that the backend issued,
// resource binding, session, an empty roster and the user's own vCard (until one is set, the names the
// user signed up with). It keeps vCards in memory, and between starts as the backend keeps its store.
// The service bot (BOT) answers chat commands from a bound session with {uuid, status, result}:
// check_device, dev_unreg, dev_reg and edit_guest, which it carries out in the backend's store. A chat to another
// user goes to that user's bound session with the sender as from; for a user who is not connected it
// is kept (in xmpp-offline.json between starts) and delivered at that user's next initial presence.
package app.sesame.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class XmppServer {

    static final String DOMAIN = "xmpp.host.example";
    /** The bot's JID: the app's service user id "service@xmpp.host.example" as the app maps it to a JID. */
    static final String BOT = "service#" + DOMAIN + "@" + DOMAIN;

    private final BackendServer backend;
    private final Map<String, String> vCards = new LinkedHashMap<>();
    /** The bound session of each connected user, by bare JID (lower case). */
    private final Map<String, Stream> online = new ConcurrentHashMap<>();
    /** Chats kept for users who were not connected, by bare JID (lower case), oldest first. */
    private final Map<String, List<String>> offline = new LinkedHashMap<>();
    private SSLContext tls;

    public XmppServer(BackendServer backend) {
        this.backend = backend;
    }

    /** Listens on 127.0.0.1:port, presenting the key in the PKCS#12 file keystore (password changeit). */
    public void start(int port, String keystore) throws Exception {
        Map<String, String> kept = BackendServer.restore("xmpp.json", Map.class);
        if (kept != null) {
            vCards.putAll(kept);
        }
        Map<String, List<String>> waiting = BackendServer.restore("xmpp-offline.json", Map.class);
        if (waiting != null) {
            offline.putAll(waiting);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Robolectric later puts Conscrypt first among the security providers, with which the JDK's own
        // TLS can't set up its named curves; making an engine now sets them up while the JDK's are first.
        tls.createSSLEngine();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "xmpp-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** One client connection, from the first stream header to its close. */
    private void serve(Socket socket) {
        try {
            Stream stream = new Stream(socket);
            stream.open("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>");
            Element starttls = stream.read();
            if (starttls == null || !starttls.name.equals("starttls")) {
                socket.close();
                return;
            }
            stream.send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            secure.setUseClientMode(false);
            secure.startHandshake();
            stream = new Stream(secure);
            stream.open("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>");
            String user = null;
            while (user == null) {
                Element auth = stream.read();
                if (auth == null) {
                    secure.close();
                    return;
                }
                user = authenticate(auth);
                stream.send(user == null
                        ? "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>"
                        : "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            }
            stream = new Stream(secure);
            stream.open("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
            String jid = user + "@" + DOMAIN;
            String full = null;
            Element stanza;
            while ((stanza = stream.read()) != null) {
                if (stanza.name.equals("iq")) {
                    Element bind = stanza.children.get("bind");
                    if (bind != null) {
                        Element resource = bind.children.get("resource");
                        full = jid + "/" + (resource == null || resource.text.isEmpty() ? UUID.randomUUID() : resource.text);
                        online.put(jid.toLowerCase(), stream);
                    }
                    stream.send(answer(stanza, jid, full));
                } else if (stanza.name.equals("message") && "chat".equals(stanza.attributes.get("type")) && full != null
                        && BOT.equals(stanza.attributes.get("to")) && stanza.children.containsKey("body")) {
                    stream.send(bot(stanza.children.get("body").text, user, full));
                } else if (stanza.name.equals("message") && full != null && stanza.attributes.get("to") != null) {
                    stanza.attributes.put("from", full);
                    route(stanza.attributes.get("to").split("/")[0].toLowerCase(), stanza.xml());
                } else if (stanza.name.equals("presence") && full != null && !stanza.attributes.containsKey("type")) {
                    // the initial presence: what was kept while the user was away comes now
                    List<String> kept;
                    synchronized (offline) {
                        kept = offline.remove(jid.toLowerCase());
                        BackendServer.keep("xmpp-offline.json", offline);
                    }
                    for (String message : kept == null ? List.<String>of() : kept) {
                        stream.send(message);
                    }
                }
            }
            online.remove(jid.toLowerCase(), stream);
            stream.send("</stream:stream>");
            secure.close();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends a message to the connected user with that bare JID, or keeps it until the user comes. */
    private void route(String to, String message) {
        Stream session = online.get(to);
        if (session != null) {
            try {
                session.send(message);
                return;
            } catch (IOException e) {
                online.remove(to, session);
            }
        }
        synchronized (offline) {
            offline.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
            BackendServer.keep("xmpp-offline.json", offline);
        }
    }

    /** The local part of the user that SASL PLAIN names, when the password is that user's xmpp_token. */
    private String authenticate(Element auth) {
        if (!auth.name.equals("auth") || !"PLAIN".equals(auth.attributes.get("mechanism"))) {
            return null;
        }
        String[] parts = new String(Base64.getDecoder().decode(auth.text.trim()), StandardCharsets.UTF_8).split("\0", -1);
        if (parts.length != 3) {
            return null;
        }
        String local = parts[1].split("@")[0];
        String name = local.replace('#', '@');
        synchronized (backend) {
            for (BackendServer.User user : backend.users.values()) {
                if ((name.equalsIgnoreCase(user.email) || name.equalsIgnoreCase(user.id))
                        && user.xmppToken != null && user.xmppToken.equals(parts[2])) {
                    return local;
                }
            }
        }
        return null;
    }

    /** The reply to one iq: binding (to full), session, roster, vCard; anything else is not served. */
    private String answer(Element iq, String jid, String full) {
        String id = escape(iq.attributes.getOrDefault("id", ""));
        String type = iq.attributes.get("type");
        if ("result".equals(type) || "error".equals(type)) {
            return "";
        }
        Element query = iq.children.isEmpty() ? null : iq.children.values().iterator().next();
        String head = "<iq type='result' id='" + id + "'";
        if (query != null && query.name.equals("bind")) {
            return head + "><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + escape(full) + "</jid></bind></iq>";
        }
        if (query != null && query.name.equals("session")) {
            return head + "/>";
        }
        if (query != null && query.name.equals("query") && "jabber:iq:roster".equals(query.namespace)) {
            return "get".equals(type) ? head + "><query xmlns='jabber:iq:roster'/></iq>" : head + "/>";
        }
        if (query != null && query.name.equals("vCard")) {
            String owner = iq.attributes.containsKey("to") ? iq.attributes.get("to").split("/")[0] : jid;
            synchronized (vCards) {
                if ("set".equals(type)) {
                    vCards.put(jid, query.inner);
                    BackendServer.keep("xmpp.json", vCards);
                    return head + "/>";
                }
                String card = vCards.containsKey(owner) ? vCards.get(owner) : signedUpCard(owner);
                return head + " from='" + escape(owner) + "'><vCard xmlns='vcard-temp'>" + (card == null ? "" : card) + "</vCard></iq>";
            }
        }
        return "<iq type='error' id='" + id + "'><error type='cancel'>"
                + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>";
    }

    /**
     * The bot's reply to the command in a chat body from the user of local part local, bound at full: a chat
     * with {uuid, status, result} as the app's XmppCommandTask reads it, result being the e-mail of the lock's
     * owner before the command ("" when it wasn't registered). Another user's lock gets 403 and is left as
     * it is; else check_device answers 200, dev_unreg drops the lock and its keys, dev_reg registers the lock
     * (device_id, nick_name) under the user with the OWNER key whose token is the password sent, and answers
     * with the device's id; edit_guest sets the period of the guest's key (guest_id, the guest's JID).
     */
    private String bot(String text, String local, String full) {
        Map<?, ?> command;
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            command = BackendServer.GSON.fromJson(text, Map.class);
            reply.put("uuid", command.get("uuid"));
        } catch (RuntimeException e) {
            return "";
        }
        synchronized (backend) {
            BackendServer.User user = backend.userByEmail(local.replace('#', '@'), false);
            String serial = String.valueOf(command.get("device_id"));
            BackendServer.Device device = backend.deviceBySerial(serial);
            boolean other = user == null || device != null && !user.id.equals(device.ownerId);
            reply.put("status", other ? 403 : 200);
            reply.put("result", device == null ? "" : backend.users.get(device.ownerId).email);
            switch (String.valueOf(command.get("type"))) {
                case "check_device":
                    break;
                case "dev_unreg":
                    if (!other && device != null) {
                        backend.removeDevice(device);
                    }
                    break;
                case "dev_reg":
                    if (!other) {
                        reply.put("result", backend.addDevice(user, serial, (String) command.get("nick_name"), (String) command.get("password")).id);
                    }
                    break;
                case "edit_guest":
                    BackendServer.User guest = backend.userByEmail(String.valueOf(command.get("guest_id")).split("@")[0].replace('#', '@'), false);
                    BackendServer.Key key = other || device == null || guest == null ? null : backend.keyOf(guest.id, device.id);
                    if (key == null) {
                        reply.put("status", other ? 403 : 404);
                    } else {
                        key.period = (String) command.get("period");
                        backend.keep();
                    }
                    break;
                default:
                    reply.put("status", 400);
                    reply.put("result", "not served: " + command.get("type"));
            }
        }
        return "<message type='chat' from='" + BOT + "' to='" + escape(full) + "'><body>"
                + escape(BackendServer.GSON.toJson(reply)) + "</body></message>";
    }

    /** A vCard with the names that the backend got at sign-up, or none. */
    private String signedUpCard(String jid) {
        synchronized (backend) {
            BackendServer.User user = backend.userByEmail(jid.split("@")[0].replace('#', '@'), false);
            if (user != null && user.first_name != null && user.last_name != null) {
                return "<N><FAMILY>" + escape(user.last_name) + "</FAMILY><GIVEN>" + escape(user.first_name) + "</GIVEN></N>"
                        + "<NICKNAME>" + escape(user.first_name) + "</NICKNAME>";
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    /** One XML stream on a socket: the client's header, then its top-level elements one by one. */
    private static final class Stream {
        private final XMLStreamReader reader;
        private final OutputStream out;

        Stream(Socket socket) throws Exception {
            out = socket.getOutputStream();
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            reader = factory.createXMLStreamReader(socket.getInputStream(), "UTF-8");
        }

        /** Waits for the client's stream header, then answers with this side's header and features. */
        void open(String features) throws Exception {
            while (reader.next() != XMLStreamConstants.START_ELEMENT) {
            }
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " from='" + DOMAIN + "' id='" + UUID.randomUUID() + "' version='1.0'>"
                    + "<stream:features>" + features + "</stream:features>");
        }

        /** The next top-level element, or null when the client closed the stream. */
        Element read() throws Exception {
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    return element();
                }
                if (event == XMLStreamConstants.END_ELEMENT) {
                    return null;
                }
            }
            return null;
        }

        private Element element() throws Exception {
            Element element = new Element();
            element.name = reader.getLocalName();
            element.namespace = reader.getNamespaceURI();
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                element.attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
            StringBuilder text = new StringBuilder();
            StringBuilder inner = new StringBuilder();
            while (true) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    Element child = element();
                    element.children.putIfAbsent(child.name, child);
                    inner.append(child.xml());
                } else if (event == XMLStreamConstants.CHARACTERS) {
                    text.append(reader.getText());
                    inner.append(escape(reader.getText()));
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    element.text = text.toString();
                    element.inner = inner.toString();
                    return element;
                }
            }
        }

        synchronized void send(String xml) throws IOException {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** A received element: its name, attributes, first child of each name, text, and inner XML. */
    private static final class Element {
        String name;
        String namespace;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final Map<String, Element> children = new LinkedHashMap<>();
        String text = "";
        String inner = "";

        String xml() {
            StringBuilder xml = new StringBuilder("<").append(name);
            if (namespace != null && !namespace.isEmpty() && !namespace.equals("jabber:client")) {
                xml.append(" xmlns='").append(escape(namespace)).append('\'');
            }
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                xml.append(' ').append(attribute.getKey()).append("='").append(escape(attribute.getValue())).append('\'');
            }
            return xml.append('>').append(inner).append("</").append(name).append('>').toString();
        }
    }
}
