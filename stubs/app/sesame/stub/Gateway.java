// Stands in for the Sesame Wi-Fi gateway as a Bluetooth LE device: a plain stand-in that advertises
// as the app's BleAdvParser reads a gateway and serves the gateway service of GattUuids (0x0300). An
// unowned gateway hands out its token and X25519 public key on the ack characteristic; a WRITE_SIG
// carrying the backend's sig1 (HMAC-SHA256 keyed with that token over salt and the app's public key)
// makes the app its owner: both sides derive the owner key (HKDF-SHA256 of the X25519 shared secret)
// and the gateway answers sig2 = HMAC-SHA256(owner key, sig1). From then on it takes only commands
// sealed with the owner key (AES-CCM, as GattWriteCommandTask2 seals them): Wi-Fi network name and
// password, linked locks, nickname, reboot and reset. It answers each command with its status record
// (read and notified on 0x0301) and, for GET_SSID and GET_SESAME_LIST, a sealed reply on the ack.
// The start keeps its state between starts in gateway-<address>.json, as the backend keeps its store.
// Once on Wi-Fi it connects to the MQTT broker stand-in as a client (its common name is its client id and
// certificate) and carries the app's commands for its linked locks (gw/v2/<cid>/to-ssm/<lock>/<id>/cmd) to the
// locks in reach of its own radio, publishing their answers to gw/<cid>/<common name>/ssm/<lock> in the frames
// Procedure.Decoder reads.
package app.sesame.stub;

import app.sesame.AesGcmCipher;
import app.sesame.GattUuids;

import de.welrovel.ecdh_curve25519.ECDHCurve25519;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Gateway extends BlePeripheral {
    /** The MTU it grants (BtConnector fails the connection on anything but 128). */
    static final int MTU = 128;
    /** Its firmware version: the status record's first byte, which GatewaySettingsActivity shows as "v.3". */
    static final int FIRMWARE_VERSION = 3;
    /** Lock slots (GatewayDevice.parseSesameList reads 13 records of 7 bytes). */
    static final int SLOTS = 13;
    // command results in the status record: GattWriteCommandTask2 takes -1 and 514-531 as failed, anything
    // else as done; the failures are this stand-in's own picks in that range
    static final int DONE = 0, REFUSED = 0x0202, BAD_COUNTER = 0x0203, BAD_SIG = 0x0204, BAD_PARAMS = 0x0205;
    // status flags (GatewayDevice.parseStatusFlags): BLE, owned (password set), AP scanned, AP (Wi-Fi
    // joined), NTP synced, MQTT ready, rebooting
    static final int BLE = 0x01, OWNED = 0x02, AP_SCANNED = 0x04, AP = 0x08, NTP = 0x10, MQTT = 0x20, REBOOTING = 0x40;
    // extended flags (GatewayDevice.parseExStatusFlags): MQTT disconnected, connected, subscribed, encrypted
    static final int MQTT_DISCONNECTED = 0x01, MQTT_CONNECTED = 0x02, MQTT_SUBSCRIBED = 0x04, ENCRYPTED = 0x08;
    /** The 16-bit UUID of its service-data entry; BleAdvParser reads only the bytes, not which UUID. */
    static final UUID SERVICE_DATA_UUID = UUID.fromString("0000fe06-0000-1000-8000-00805f9b34fb");
    private static final byte[] OWNER_KEY_INFO = "16 byte owner key".getBytes(StandardCharsets.US_ASCII);
    private static final int WRITE_SIG_LENGTH = 96;
    private static final long REBOOT_MS = 500, BOOT_MS = 1000;
    /** Its own Bluetooth connect attempt: how long it looks for a lock before it gives up, and how often. */
    private static final long CONNECT_MS = 2000, SCAN_MS = 100;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sesame-gateway-timer");
        t.setDaemon(true);
        return t;
    });

    /**
     * The token a gateway is made with, known to its maker's backend: an HMAC of its hardware id (22
     * lower-case hex digits, as the app sends it in latest/gateway/{id}/reg0) under the maker's key.
     */
    static String factoryToken(String hardwareId) {
        return HEX.formatHex(hmac("gateway stand-in maker".getBytes(StandardCharsets.UTF_8), hardwareId.toLowerCase().getBytes(StandardCharsets.UTF_8)));
    }

    /** What the gateway keeps between starts. */
    static class State {
        /** The token (32 bytes) and X25519 private key (32 bytes) it hands out while unowned, hex. */
        String token;
        String privateKey;
        /** The owner key (16 bytes, hex), null while unowned. */
        String ownerKey;
        /** The status counter: a command must carry at least this; each one taken moves it on. */
        long counter;
        String ssid;
        String wifiPassword;
        /** It joined ssid at its last boot. */
        boolean wifiJoined;
        String nickname;
        /** Slot i: the lock linked there, or null. */
        List<Slot> sesames = new ArrayList<>();
    }

    /** A linked lock as CMD_SET_SESAME gives it: the lock id (6 bytes, hex) and the bytes after it. */
    static class Slot {
        String id;
        String key;
    }

    private final State state;
    private final String file;
    private final byte[] mac;
    private final byte[] hardwareId;
    /** The owner key of this link: kept after RESET_ALL until the link drops, so the REBOOT after it is read. */
    private byte[] linkKey;
    /** What the next read of 0x0303 gives, once a command put a reply there. */
    private byte[] ack;
    private int result = DONE;
    private long bootedAt;
    /** The locks in reach of its own radio. */
    private final List<SesameLock> reach = new CopyOnWriteArrayList<>();
    /** Its link to the broker while on Wi-Fi, else null. */
    private MqttClient broker;
    private byte sequence;

    /** A gateway at that Bluetooth address ("38:56:10:AA:BB:CC"), with what it kept from earlier starts. */
    public Gateway(String address, String name) {
        super(address, name);
        if (!address.toUpperCase().startsWith("38:56:10")) {
            throw new IllegalArgumentException("a gateway's address starts with 38:56:10 (BleAdvParser): " + address);
        }
        file = "gateway-" + address.replace(":", "") + ".json";
        State kept;
        try {
            kept = BackendServer.restore(file, State.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        state = kept == null ? new State() : kept;
        if (state.sesames == null) {
            state.sesames = new ArrayList<>();
        }
        while (state.sesames.size() < SLOTS) {
            state.sesames.add(null);
        }
        mac = HEX.parseHex(address.replace(":", ""));
        // 38 56 10, two bytes of model, then its MAC: 11 bytes, 22 hex digits
        hardwareId = ByteBuffer.allocate(11).put(new byte[]{0x38, 0x56, 0x10, 0x00, 0x01}).put(mac).array();
        if (state.token == null || state.privateKey == null) {
            newIdentity();
        }
        keep();
        network();
    }

    // ---- what the phone sees

    @Override
    public boolean asksToPair() {
        return true;
    }

    @Override
    public synchronized List<UUID> advertisedServices() {
        // silent while linked, as the lock is (the app takes each advertisement as a new link's start), and while it boots
        return linked() || System.currentTimeMillis() < bootedAt ? null : List.of(GattUuids.gatewayService);
    }

    /** 27 bytes: its MAC in display order (0-5), 10 zero bytes, its hardware id (16-26). */
    @Override
    public byte[] manufacturerData() {
        return ByteBuffer.allocate(27).put(mac).put(new byte[10]).put(hardwareId).array();
    }

    /** One entry of 6 bytes; with its 16-bit UUID the 8 bytes BleAdvParser.encodeServiceData packs:
     *  value[3] the status flags (bit 1 owned), value[4] the extended flags. */
    @Override
    public synchronized Map<UUID, byte[]> serviceData() {
        return Map.of(SERVICE_DATA_UUID, new byte[]{(byte) FIRMWARE_VERSION, 0, 0, (byte) flags(), (byte) exFlags(), 0});
    }

    @Override
    public Map<UUID, List<UUID>> services() {
        return Map.of(GattUuids.gatewayServiceUuid,
                List.of(GattUuids.gatewayStatusUuid, GattUuids.gatewayIndicateUuid, GattUuids.gatewayAckUuid));
    }

    @Override
    public synchronized void connect(Central central) {
        super.connect(central);
        linkKey = state.ownerKey == null ? null : HEX.parseHex(state.ownerKey);
        ack = null;
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        linkKey = null;
        ack = null;
    }

    @Override
    public int mtu(int asked) {
        return Math.min(asked, MTU);
    }

    @Override
    public synchronized byte[] read(UUID characteristic) {
        if (characteristic.equals(GattUuids.gatewayStatusUuid)) {
            return status();
        } else if (characteristic.equals(GattUuids.gatewayAckUuid)) {
            if (ack != null) {
                return ack.clone();
            }
            // unowned: the token and its public key, for the key exchange (BindNewGatewayHandler's PSRB read)
            return state.ownerKey == null ? ByteBuffer.allocate(64).put(HEX.parseHex(state.token)).put(publicKey()).array() : new byte[0];
        }
        return null;
    }

    /** One command on 0x0302: WRITE_SIG (96 bytes, plain) or counter ‖ AES-CCM(owner key) of code ‖ params. */
    @Override
    public synchronized boolean write(UUID characteristic, byte[] packet) {
        if (!characteristic.equals(GattUuids.gatewayIndicateUuid)) {
            return false;
        }
        byte[] plain = linkKey == null || packet.length < 4 + 1 + 8 ? null : open(linkKey, packet);
        if (plain == null && packet.length == WRITE_SIG_LENGTH) {
            result = writeSig(packet);
        } else if (plain == null) {
            result = linkKey == null ? REFUSED : BAD_SIG;
            System.out.println("gateway " + address + ": refused a command it could not open");
        } else {
            long counter = Integer.toUnsignedLong(ByteBuffer.wrap(packet, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            if (counter < state.counter) {
                result = BAD_COUNTER;
                System.out.println("gateway " + address + ": refused a command with an old counter " + counter);
            } else {
                state.counter = counter + 1;
                result = perform(plain[0] & 0xFF, Arrays.copyOfRange(plain, 1, plain.length));
            }
        }
        keep();
        send(GattUuids.gatewayStatusUuid, status());
        return true;
    }

    // ---- for the start and the tests

    /** Its hardware id as the app sends it to the backend: 22 lower-case hex digits starting 385610. */
    public String hardwareId() {
        return HEX.formatHex(hardwareId);
    }



    /** Its MQTT client id and certificate common name (the backend stand-in gives the same): 6 hex digits. */
    public String commonName() {
        return MqttBroker.clientId(hardwareId());
    }

    /** A lock in reach of its own radio, which it can carry commands to (whether or not the phone reaches it). */
    public void reaches(SesameLock lock) {
        reach.add(lock);
    }

    public synchronized boolean isOwned() {
        return state.ownerKey != null;
    }

    public synchronized String ssid() {
        return state.ssid;
    }

    public synchronized boolean wifiJoined() {
        return state.wifiJoined;
    }

    public synchronized String nickname() {
        return state.nickname;
    }

    /** The ids (12 lower-case hex digits) of the locks linked to it, by slot order. */
    public synchronized List<String> sesames() {
        List<String> ids = new ArrayList<>();
        for (Slot slot : state.sesames) {
            if (slot != null) {
                ids.add(slot.id);
            }
        }
        return ids;
    }

    /** Its reset button: forgets everything, as RESET_ALL does, and reboots. */
    public synchronized void reset() {
        forget();
        keep();
        reboot();
    }

    // ---- commands

    /** sig1 (32) ‖ app public key (32) ‖ salt (the app sends 16 bytes, zero-padded to 32). */
    private int writeSig(byte[] p) {
        if (state.ownerKey != null) {
            System.out.println("gateway " + address + ": refused WRITE_SIG, it has an owner");
            return REFUSED;
        }
        byte[] sig1 = Arrays.copyOfRange(p, 0, 32);
        byte[] appKey = Arrays.copyOfRange(p, 32, 64);
        byte[] salt = Arrays.copyOfRange(p, 64, 96);
        byte[] token = HEX.parseHex(state.token);
        // the backend signed salt ‖ key as the app sent them (16-byte salt); a 32-byte salt is taken too
        byte[] salt16 = Arrays.copyOf(salt, 16);
        if (!MessageDigest.isEqual(sig1, hmac(token, concat(salt16, appKey)))
                && !MessageDigest.isEqual(sig1, hmac(token, concat(salt, appKey)))) {
            System.out.println("gateway " + address + ": refused WRITE_SIG, sig1 does not match its token");
            return BAD_SIG;
        }
        // the owner key, derived as the app derives it (HKDF-SHA256 of the X25519 shared secret)
        byte[] ownerKey = AesGcmCipher.deriveKey(ECDHCurve25519.generate_shared_secret(HEX.parseHex(state.privateKey), appKey), salt16, OWNER_KEY_INFO);
        state.ownerKey = HEX.formatHex(ownerKey);
        linkKey = ownerKey;
        ack = hmac(ownerKey, sig1);
        System.out.println("gateway " + address + ": owned (owner key set)");
        return DONE;
    }

    private int perform(int code, byte[] p) {
        switch (code) {
            case 0x02 -> { // CMD_SET_SSID: 0, length, 32 bytes
                if (p.length < 2 || (p[1] & 0xFF) > 32 || p.length < 2 + (p[1] & 0xFF)) {
                    return BAD_PARAMS;
                }
                state.ssid = text(p, 2, p[1] & 0xFF);
            }
            case 0x03 -> ack = seal(Arrays.copyOf(utf8(state.ssid), 32)); // CMD_GET_SSID
            case 0x04 -> { // CMD_SET_WIFI_PW: 0, length, 64 bytes
                if (p.length < 2 || (p[1] & 0xFF) > 64 || p.length < 2 + (p[1] & 0xFF)) {
                    return BAD_PARAMS;
                }
                state.wifiPassword = text(p, 2, p[1] & 0xFF);
            }
            case 0x05 -> ack = seal(Arrays.copyOf(utf8(state.wifiPassword), 64)); // CMD_GET_WIFI_PW
            case 0x06 -> { // CMD_SET_SESAME: slot, 1 set / 0 clear, lock id (6), then the lock's key bytes
                if (p.length < 8 || (p[0] & 0xFF) >= SLOTS) {
                    return BAD_PARAMS;
                }
                int index = p[0] & 0xFF;
                if (p[1] == 0) {
                    state.sesames.set(index, null);
                    System.out.println("gateway " + address + ": cleared lock slot " + index);
                } else {
                    Slot slot = new Slot();
                    slot.id = HEX.formatHex(p, 2, 8);
                    slot.key = HEX.formatHex(p, 8, p.length);
                    state.sesames.set(index, slot);
                    System.out.println("gateway " + address + ": linked lock " + slot.id + " in slot " + index);
                }
            }
            case 0x07 -> { // CMD_GET_SESAME_LIST: a count, then 13 × (1 linked, lock id (6))
                ByteBuffer list = ByteBuffer.allocate(1 + SLOTS * 7);
                list.put((byte) sesames().size());
                for (Slot slot : state.sesames) {
                    list.put((byte) (slot == null ? 0 : 1)).put(slot == null ? new byte[6] : HEX.parseHex(slot.id));
                }
                ack = seal(list.array());
            }
            case 0x08 -> TIMER.schedule(this::reboot, REBOOT_MS, TimeUnit.MILLISECONDS); // CMD_REBOOT, after its answer
            case 0x09 -> { // CMD_RESET_ALL
                forget();
                ack = null;
                System.out.println("gateway " + address + ": reset, unowned");
            }
            case 0x0A -> { // CMD_SET_NICK_NAME: 33 bytes, UTF-8, zero-padded
                state.nickname = text(p, 0, p.length);
                System.out.println("gateway " + address + ": nickname " + state.nickname);
            }
            default -> {
                return REFUSED;
            }
        }
        return DONE;
    }

    /** Forgets its owner, Wi-Fi, locks and nickname, and takes a new token and key pair. The link's key stays. */
    private void forget() {
        state.ownerKey = null;
        state.ssid = null;
        state.wifiPassword = null;
        state.wifiJoined = false;
        state.nickname = null;
        state.sesames.replaceAll(s -> null);
        newIdentity();
    }

    /** Drops the link, boots again and joins the Wi-Fi network it was given. */
    private synchronized void reboot() {
        Central c = central;
        if (c != null) {
            super.disconnect();
            linkKey = null;
            ack = null;
            c.drop();
        }
        bootedAt = System.currentTimeMillis() + BOOT_MS;
        System.out.println("gateway " + address + ": rebooting");
        network();
        keep();
    }

    /** At boot: joins the Wi-Fi network it has a name and password for. */
    private void network() {
        boolean joined = state.ownerKey != null && state.ssid != null && !state.ssid.isEmpty()
                && state.wifiPassword != null && !state.wifiPassword.isEmpty();
        if (joined && bootedAt != 0) {
            System.out.println("gateway " + address + ": joined Wi-Fi " + state.ssid);
        }
        state.wifiJoined = joined;
        disconnectBroker();
        if (joined) {
            TIMER.execute(this::connectBroker);
        }
    }

    // ---- MQTT

    private void connectBroker() {
        String cn = commonName();
        try {
            MqttClient client = new MqttClient("ssl://127.0.0.1:" + MqttBroker.PORT, cn, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            options.setSocketFactory(MqttBroker.clientSocketFactory(cn));
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    System.out.println("gateway " + address + ": lost the MQTT broker: " + cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    byte[] frame = message.getPayload();
                    long arrived = System.currentTimeMillis();
                    TIMER.execute(() -> carry(topic, frame, arrived));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            client.connect(options);
            client.subscribe("gw/v2/+/to-ssm/#", 1);
            synchronized (this) {
                broker = client;
            }
            System.out.println("gateway " + address + ": connected to the MQTT broker as " + cn);
        } catch (Exception e) {
            System.out.println("gateway " + address + ": cannot reach the MQTT broker: " + e);
        }
    }

    private synchronized void disconnectBroker() {
        if (broker != null) {
            try {
                broker.disconnectForcibly(0, 1000);
                broker.close();
            } catch (MqttException e) {
                // gone already
            }
            broker = null;
        }
    }

    /**
     * One frame from the app (MqttPacketBuilder.frame: seconds u32, sequence, type, length, encrypt flag,
     * data) for the lock in the topic: 242 its info, 245 a read (lock id, characteristic u16), 246 a signed
     * command, 244 a disconnect. Only a linked lock in its reach, and not linked to a phone, is served.
     */
    private void carry(String topic, byte[] frame, long arrived) {
        String[] t = topic.split("/");
        if (t.length < 6 || frame.length < 8) {
            return;
        }
        String cid = t[2];
        String lockId = t[4].toLowerCase();
        int type = frame[5] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 8, frame.length);
        SesameLock lock = null;
        for (SesameLock l : reach) {
            if (l.address.replace(":", "").equalsIgnoreCase(lockId)) {
                lock = l;
            }
        }
        if (!sesames().contains(lockId)) {
            answer(cid, lockId, 3, false, 0, 1, new byte[0]);
            return;
        }
        // a lock takes one link at a time and does not advertise while the phone holds it: the gateway's own
        // connect attempt looks for it until CONNECT_MS after the frame came, and gives up only then
        if (lock == null || lock.linked()) {
            if (System.currentTimeMillis() - arrived < CONNECT_MS) {
                TIMER.schedule(() -> carry(topic, frame, arrived), SCAN_MS, TimeUnit.MILLISECONDS);
            } else {
                answer(cid, lockId, 3, false, 0, 1, new byte[0]);
            }
            return;
        }
        switch (type) {
            case 242 -> { // info (SesameDevice2, opCode 48): 9 bytes, then flags, connected, 6 bytes, sequence, seconds, status
                byte[] status = lock.readRecord(27);
                byte[] info = ByteBuffer.allocate(9 + 17).order(ByteOrder.LITTLE_ENDIAN).position(9)
                        .put(lock.manufacturerData()[0]).put((byte) 1).put(new byte[6]).putInt(lock.historyCount())
                        .putInt((int) (System.currentTimeMillis() / 1000)).put(status[0]).array();
                answer(cid, lockId, 48, true, 0, 0, info);
                answer(cid, lockId, 5, true, 27, 0, status);
            }
            case 245 -> {
                int characteristic = data.length < 8 ? -1 : ByteBuffer.wrap(data, 6, 2).order(ByteOrder.nativeOrder()).getShort();
                byte[] record = lock.readRecord(characteristic);
                if (record == null) {
                    answer(cid, lockId, 3, false, characteristic, 1, new byte[0]);
                } else {
                    answer(cid, lockId, 5, true, characteristic, 0, record);
                }
            }
            case 246 -> answer(cid, lockId, 6, true, 27, 0, lock.relay(data));
            default -> answer(cid, lockId, 3, true, 0, 0, new byte[0]);
        }
        // done: on gw/<cid>/v2/result/<id>, the seconds it asks the app to wait before the next (MqttManager marks it ready)
        publish("gw/" + cid + "/v2/result/" + t[5], "1".getBytes(StandardCharsets.US_ASCII));
    }

    /** Procedure.Decoder's frame: seconds u32, sequence, opCode, 0, accepted; the lock id (6); characteristic u16, error u16; data. */
    private void answer(String cid, String lockId, int opCode, boolean accepted, int characteristic, int error, byte[] data) {
        byte seq;
        synchronized (this) {
            seq = ++sequence;
        }
        byte[] frame = ByteBuffer.allocate(18 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) (System.currentTimeMillis() / 1000)).put(seq).put((byte) opCode).put((byte) 0)
                .put((byte) (accepted ? 1 : 0)).put(HEX.parseHex(lockId)).putShort((short) characteristic)
                .putShort((short) error).put(data).array();
        publish("gw/" + cid + "/" + commonName() + "/ssm/" + lockId.toUpperCase(), frame);
    }

    private void publish(String topic, byte[] payload) {
        MqttClient client;
        synchronized (this) {
            client = broker;
        }
        try {
            if (client != null) {
                client.publish(topic, payload, 1, false);
            }
        } catch (MqttException e) {
            System.out.println("gateway " + address + ": could not publish: " + e);
        }
    }

    private int flags() {
        int f = BLE;
        if (state.ownerKey != null) {
            f |= OWNED;
        }
        if (state.wifiJoined) {
            f |= AP_SCANNED | AP | NTP;
        }
        if (broker != null) {
            f |= MQTT;
        }
        if (System.currentTimeMillis() < bootedAt) {
            f |= REBOOTING;
        }
        return f;
    }

    private int exFlags() {
        return broker != null ? MQTT_CONNECTED | MQTT_SUBSCRIBED : state.wifiJoined ? MQTT_DISCONNECTED : 0;
    }

    private void newIdentity() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        state.token = factoryToken(hardwareId());
        state.privateKey = HEX.formatHex(key);
    }

    private void keep() {
        BackendServer.keep(file, state);
    }

    // ---- records

    /** Procedure.Result, little-endian: firmware version, flags, extended flags, command result (s16), counter (u32). */
    private byte[] status() {
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) FIRMWARE_VERSION).put((byte) flags())
                .put((byte) exFlags()).putShort((short) result).putInt((int) state.counter).array();
    }

    /** A reply as GattWriteCommandTask2.decryptPacket reads it: counter ‖ AES-CCM(link key) of the bytes. */
    private byte[] seal(byte[] plain) {
        byte[] counter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) state.counter).array();
        try {
            return concat(counter, AesGcmCipher.encrypt(nonce(counter), linkKey, plain, counter));
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain bytes of a command packet, or null when the key does not open it. */
    private byte[] open(byte[] key, byte[] packet) {
        byte[] counter = Arrays.copyOf(packet, 4);
        try {
            return AesGcmCipher.decrypt(nonce(counter), key, Arrays.copyOfRange(packet, 4, packet.length), counter);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    /** The counter, then bytes 3-5 of its manufacturer data (GatewayDevice.flagBytes). */
    private byte[] nonce(byte[] counter) {
        return concat(counter, Arrays.copyOfRange(manufacturerData(), 3, 6));
    }

    private static String text(byte[] p, int from, int length) {
        int end = from;
        while (end < from + length && end < p.length && p[end] != 0) {
            end++;
        }
        return new String(p, from, end - from, StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---- crypto, from the JDK

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Its X25519 public key (32 bytes, little-endian u). */
    private byte[] publicKey() {
        return ECDHCurve25519.generate_public_key(HEX.parseHex(state.privateKey));
    }
}
