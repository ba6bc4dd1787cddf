// Stands in for a Sesame lock as a Bluetooth LE device: a plain stand-in that advertises as the app's
// BleAdvParser reads it and serves the ILOCK service of GattUuids. It keeps its users (access key and
// 16-byte device password, a manager's given last byte first: a fresh lock takes the first CMD_ADD_USER from anyone, then every command
// must be signed as PayloadFilter.signCommand signs it: by a user's key and password, for this lock),
// turns its bolt, keeps lock and unlock angles, auto-lock, battery, clock, name and a history of who
// turned the bolt, and answers in the records StatusParser, DataParser, IlockVersion and HistoryRecord
// read (the start keeps its state between starts in lock-<address>.json, as the backend keeps its store).
// CMD_ENABLE_DFU starts its bootloader: Nordic's legacy DFU service, which takes a new firmware image
// whose init packet names its date and the image's CRC.
package app.sesame.stub;

import app.sesame.GattUuids;
import app.sesame.SesameCommand2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SesameLock extends BlePeripheral {
    /** The firmware date the version record gives: year since 2000, month, day (2017-10-02). */
    private static final byte[] FIRMWARE = {17, 10, 2};
    /** Four fresh AA cells; under EMPTY_MV the motor can no longer turn the bolt. */
    private static final int FULL_MV = 6000, EMPTY_MV = 4000;
    /** How long its motor takes to turn the bolt (ms); the new value follows the answer by that much. */
    private static final int TURN_MS = 500;
    private static final int HISTORY_MAX = 500;
    // status codes: GattWriteCommandTask.checkILockStatus takes 1 as done, 3-6, 9, 10, 13, 14, 16 as failed
    static final int DONE = 1, REFUSED = 3, BAD_COMMAND = 4, NOT_SET = 5, LOW_BATTERY = 14;
    // advertised flags (SesameDevice2.updateAdvertisement): 0x01 has users (clear on a reset lock, for
    // which connectBt gives up), 0x04 held by another phone (LockCtrlFragment), 0x20 its cells can turn
    // the bolt (lockSesame, unlockSesame and the auto-lock settings wait for it; the app reads it only
    // from advertisements, so it does not wait for the calibration, which a held link goes through)
    static final int ADV_REGISTERED = 0x01, ADV_LINKED = 0x04, ADV_READY = 0x20;
    // value flags (DataParser, SesameDevice2): 0x01 valid (its angles are set), 0x02 cells replaced (power reload), 0x04 locked
    static final int VALID = 0x01, POWER_RELOAD = 0x02, LOCKED = 0x04;
    // legacy DFU: its service, control point and packet characteristics; the control point answers
    // [0x10, request, status] (1 done, 2 out of order, 3 not supported, 4 wrong size, 5 CRC error) and
    // reports what it received, [0x11, bytes LE32], every n packets where [8, n LE16] asked for it
    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123"),
            DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123"),
            DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    /** The history's user field for turns nobody commanded (LoadSesameHistoryHandler). */
    private static final byte[] AUTO = md5("sesame-auto"), MANUAL = md5("sesame-manual");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sesame-lock-timer");
        t.setDaemon(true);
        return t;
    });

    /** What the lock keeps between starts. */
    static class State {
        String name;
        List<User> users = new ArrayList<>();
        boolean locked = true;
        /** The knob's position in steps, 1024 to a turn. */
        int position;
        /** The positions set as locked and unlocked; null when not set. */
        Integer lockAngle;
        Integer unlockAngle;
        boolean autoLock;
        int autoLockDelay = 10;
        int battery = FULL_MV;
        boolean powerReload;
        /** The lock's clock less the real time, in ms. */
        long clockOffset;
        /** 22-byte history records, oldest first. */
        List<byte[]> history = new ArrayList<>();
        /** The firmware date the version record gives, as FIRMWARE; a DFU update replaces it. */
        byte[] firmware = FIRMWARE.clone();
    }

    /** An update under way in the bootloader: the sizes the phone announced, the init packet and the image so far. */
    private static class Dfu {
        boolean sizesDue;
        int size;
        int receipts;
        int packets;
        ByteArrayOutputStream init;
        ByteArrayOutputStream image;
        boolean valid;
    }

    static class User {
        byte[] key;
        byte[] password;
        /** The first byte of its CMD_ADD_USER: 1 owner, 2 manager, 3 guest, 4 gateway. */
        int kind;
        /** The guest periods CMD_SET_GUEST_PERIOD wrote, kept as sent. */
        byte[] periods;
    }

    /** A command's fields, read for a signer whose access key is k bytes long. */
    private record Command(byte[] mac, int counter, int code, byte[] payload) {
        static Command parse(byte[] cmd, int k) {
            ByteBuffer b = ByteBuffer.wrap(cmd, 32 + k, cmd.length - 32 - k).order(ByteOrder.LITTLE_ENDIAN);
            byte[] mac = new byte[6];
            b.get(mac);
            int counter = b.getInt();
            int code = b.get() & 0xFF;
            byte[] payload = new byte[cmd.length - 59];
            b.get(payload);
            return new Command(mac, counter, code, payload);
        }
    }

    private final State state;
    private final String file;
    /** The MAC bytes reversed, as the advertisement and the signed commands carry them. */
    private final byte[] advertisedMac;
    private final UUID advertisedService;
    private ByteArrayOutputStream incoming;
    private byte[] reply;
    /** The last reply could not be notified: the next read of 0x0103 gives it instead of the version. */
    private boolean replyUnsent;
    /** What CMD_LOAD_HISTORY or CMD_LOAD_DATA put on 0x0104. */
    private byte[] loaded = new byte[0];
    private ScheduledFuture<?> autoLockTimer;
    private int autoLockRun;
    /** Non-null while the bootloader runs (after CMD_ENABLE_DFU, until the new image starts). */
    private Dfu dfu;

    /** A lock at that Bluetooth address ("AA:BB:CC:DD:EE:FF"), with what it kept from earlier starts. */
    public SesameLock(String address, String name) {
        super(address, name);
        file = "lock-" + address.replace(":", "") + ".json";
        State kept;
        try {
            kept = BackendServer.restore(file, State.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (kept == null) {
            // out of the box: its angles not set yet, its clock started at its firmware date
            kept = new State();
            kept.clockOffset = LocalDateTime.of(2000 + FIRMWARE[0], FIRMWARE[1], FIRMWARE[2], 0, 0)
                    .toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
        }
        state = kept;
        if (state.name != null) {
            this.name = state.name;
        }
        byte[] mac = HexFormat.of().parseHex(address.replace(":", ""));
        advertisedMac = new byte[6];
        for (int i = 0; i < 6; i++) {
            advertisedMac[i] = mac[5 - i];
        }
        advertisedService = GattUuids.uuids[mac[5] & 3]; // one of lockAdvUuid1..4
        reply = status(DONE);
        scheduleAutoLock();
    }

    // ---- what the phone sees

    @Override
    public List<UUID> advertisedServices() {
        return linked() ? null : List.of(dfu != null ? DFU_SERVICE : advertisedService);
    }

    @Override
    public synchronized byte[] manufacturerData() {
        byte[] data = new byte[7];
        data[0] = (byte) ((state.users.isEmpty() ? 0 : ADV_REGISTERED) | (linked() ? ADV_LINKED : 0) | (state.battery >= EMPTY_MV ? ADV_READY : 0));
        System.arraycopy(advertisedMac, 0, data, 1, 6);
        return data;
    }

    @Override
    public synchronized Map<UUID, List<UUID>> services() {
        if (dfu != null) {
            return Map.of(DFU_SERVICE, List.of(DFU_CONTROL, DFU_PACKET));
        }
        return Map.of(GattUuids.ilockServiceUuid, List.of(GattUuids.ilockStatusUuid, GattUuids.ilockReadUuid,
                GattUuids.ilockTxUuid, GattUuids.ilockNotifyUuid, GattUuids.ilockRxUuid));
    }

    @Override
    public synchronized void connect(Central central) {
        super.connect(central);
        incoming = null;
        replyUnsent = false;
    }

    @Override
    public synchronized void disconnect() {
        super.disconnect();
        incoming = null;
    }

    @Override
    public synchronized byte[] read(UUID characteristic) {
        if (characteristic.equals(GattUuids.ilockRxUuid)) {
            return status(reply[0]);
        } else if (characteristic.equals(GattUuids.ilockReadUuid)) {
            return value();
        } else if (characteristic.equals(GattUuids.ilockTxUuid)) {
            // the command task reads 0x0103 for a reply it missed, the version read reads it too
            if (replyUnsent) {
                replyUnsent = false;
                return reply.clone();
            }
            return version();
        } else if (characteristic.equals(GattUuids.ilockNotifyUuid)) {
            return loaded.clone();
        }
        return null;
    }

    /** One packet of a command on 0x0101: header 1 first, 2 middle, 4 last, then its bytes. */
    @Override
    public synchronized boolean write(UUID characteristic, byte[] packet) {
        if (dfu != null && (characteristic.equals(DFU_CONTROL) || characteristic.equals(DFU_PACKET))) {
            return dfuWrite(characteristic.equals(DFU_CONTROL), packet);
        }
        if (!characteristic.equals(GattUuids.ilockStatusUuid) || packet.length == 0) {
            return false;
        }
        int header = packet[0];
        if (header == 1 || header == 4 && incoming == null) {
            incoming = new ByteArrayOutputStream();
        } else if (header != 2 && header != 4 || incoming == null) {
            incoming = null;
            return false;
        }
        incoming.write(packet, 1, packet.length - 1);
        if (header == 4) {
            byte[] command = incoming.toByteArray();
            incoming = null;
            boolean wasLocked = state.locked;
            byte[] before = value();
            reply = status(execute(command));
            replyUnsent = !Boolean.TRUE.equals(subscribed.get(GattUuids.ilockTxUuid));
            send(GattUuids.ilockTxUuid, reply);
            if (state.locked != wasLocked) {
                TIMER.schedule(() -> turned(before), TURN_MS, TimeUnit.MILLISECONDS);
            } else {
                changed(before);
            }
        }
        return true;
    }

    private synchronized void turned(byte[] before) {
        changed(before);
    }

    // ---- for a gateway that reaches it over its own Bluetooth (Gateway), beside the phone's link

    /** A whole signed command, as its packets over 0x0101 would carry it: the status record it answers. */
    synchronized byte[] relay(byte[] command) {
        byte[] before = value();
        reply = status(execute(command));
        changed(before);
        return reply.clone();
    }

    /** A record as the gateway reads it by its characteristic number (MqttPacketBuilder): 27 status, 24 value, 30 version,
     *  32 what CMD_LOAD_DATA or CMD_LOAD_HISTORY put on 0x0104. */
    synchronized byte[] readRecord(int characteristic) {
        return switch (characteristic) {
            case 27 -> status(reply[0]);
            case 24 -> value();
            case 30 -> version();
            case 32 -> loaded.clone();
            default -> null;
        };
    }

    // ---- for the start and the tests

    public synchronized boolean isLocked() {
        return state.locked;
    }

    public synchronized int userCount() {
        return state.users.size();
    }

    public synchronized int historyCount() {
        return state.history.size();
    }

    public synchronized int battery() {
        return state.battery;
    }

    /** Its battery in millivolts (full 6000; under 4000 it can't turn the bolt); a rise marks new cells. */
    public synchronized void setBattery(int millivolts) {
        if (millivolts >= state.battery + 500) {
            state.powerReload = true;
        }
        state.battery = millivolts;
        changed(null);
    }

    /** Someone turns the knob by hand to that position (steps, 1024 to a turn). */
    public synchronized void turnByHand(int position) {
        state.position = position;
        if (set()) {
            boolean lock = Math.abs(position - state.lockAngle) <= Math.abs(position - state.unlockAngle);
            if (lock != state.locked) {
                state.locked = lock;
                record(MANUAL, lock ? 5 : 2);
                System.out.println("lock " + address + ": bolt " + (lock ? "locked" : "unlocked") + " by hand");
                scheduleAutoLock();
            }
        }
        changed(null);
    }

    /** Its reset button: forgets every user, as a fresh lock. */
    public synchronized void reset() {
        state.users.clear();
        keep();
    }

    // ---- commands

    private int execute(byte[] cmd) {
        if (cmd.length < 59) {
            return BAD_COMMAND;
        }
        byte[] signature = Arrays.copyOf(cmd, 32);
        User signer = null;
        Command c = null;
        for (User user : state.users) {
            int k = user.key.length;
            if (k <= 16 && Arrays.equals(cmd, 32, 32 + k, user.key, 0, k) && Arrays.equals(hmac(user.password, cmd), signature)) {
                signer = user;
                c = Command.parse(cmd, k);
                break;
            }
        }
        if (signer == null) {
            // a fresh lock takes CMD_ADD_USER [type][key][16-byte password] from the holder of that key
            int k = cmd.length - 59 - 17;
            if (!state.users.isEmpty() || k < 1 || k > 16) {
                return REFUSED;
            }
            c = Command.parse(cmd, k);
            if (c.code != (SesameCommand2.CMD_ADD_USER.code & 0xFF) || !Arrays.equals(cmd, 32, 32 + k, c.payload, 1, 1 + k)) {
                return REFUSED;
            }
        }
        // the app never learns a lock's counter (a guest signs with 0, a new install starts again at
        // 0), so the signature, which covers it, is what the lock checks
        if (!Arrays.equals(c.mac, advertisedMac)) {
            return REFUSED;
        }
        int code = c.code;
        SesameCommand2 command = Arrays.stream(SesameCommand2.values()).filter(k -> (k.code & 0xFF) == code).findFirst().orElse(null);
        return command == null ? BAD_COMMAND : perform(command, c.payload, signer, c.counter);
    }

    private int perform(SesameCommand2 command, byte[] p, User by, int counter) {
        switch (command) {
            case CMD_LOCK, CMD_UNLOCK -> {
                boolean lock = command == SesameCommand2.CMD_LOCK;
                return move(lock, Arrays.copyOf(by.key, 16), lock ? 1 : 2, "");
            }
            case CMD_SET_LOCK, CMD_SET_UNLOCK -> {
                // the app sends none: the knob's position now is the one set; the bolt is there
                boolean lock = command == SesameCommand2.CMD_SET_LOCK;
                int angle = p.length >= 2 ? (short) (p[0] & 0xFF | p[1] << 8) : state.position;
                if (lock) {
                    state.lockAngle = angle;
                    if (state.unlockAngle == null) {
                        // until CMD_SET_UNLOCK names it, the bolt opens a quarter turn from there
                        state.unlockAngle = angle + 256;
                    }
                } else {
                    state.unlockAngle = angle;
                }
                if (angle == state.position) {
                    state.locked = lock;
                    scheduleAutoLock();
                }
            }
            case CMD_CANCEL_SET -> {
                state.lockAngle = null;
                state.unlockAngle = null;
            }
            case CMD_RESET_TIMEOUT -> {
                // this lock never drops an idle link
            }
            case CMD_SET_TIME -> {
                if (p.length < 6) {
                    return BAD_COMMAND;
                }
                try {
                    state.clockOffset = LocalDateTime.of(2000 + (p[0] & 0xFF), p[1], p[2], p[3], p[4], p[5])
                            .toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
                } catch (DateTimeException e) {
                    return BAD_COMMAND;
                }
            }
            case CMD_LOAD_HISTORY -> loaded = state.history.isEmpty() ? new byte[0] : state.history.get(0).clone();
            case CMD_REMOVE_HISTORY -> {
                if (!state.history.isEmpty() && Arrays.equals(state.history.get(0), loaded)) {
                    state.history.remove(0);
                }
                loaded = new byte[0];
            }
            case CMD_AUTOLOCK_ON, CMD_AUTOLOCK_OFF -> {
                state.autoLock = command == SesameCommand2.CMD_AUTOLOCK_ON;
                scheduleAutoLock();
            }
            case CMD_AUTOLOCK_PERIOD -> {
                if (p.length < 1) {
                    return BAD_COMMAND;
                }
                state.autoLockDelay = p[0] & 0xFF;
                scheduleAutoLock();
            }
            case CMD_ADD_USER -> {
                // a person's key is at most 16 bytes, a gateway's token 32 (LinkSesameHandler)
                if (p.length < 1 + 1 + 16 || p.length - 17 > 32) {
                    return BAD_COMMAND;
                }
                byte[] key = Arrays.copyOfRange(p, 1, p.length - 16);
                User user = user(key);
                if (user == null) {
                    user = new User();
                    user.key = key;
                    state.users.add(user);
                }
                user.password = Arrays.copyOfRange(p, p.length - 16, p.length);
                user.kind = p[0];
                if (user.kind == 2) {
                    // a manager's password comes last byte first (AddManagerHandler)
                    for (int i = 0; i < 8; i++) {
                        byte b = user.password[i];
                        user.password[i] = user.password[15 - i];
                        user.password[15 - i] = b;
                    }
                }
            }
            case CMD_REMOVE_USER -> state.users.removeIf(u -> Arrays.equals(u.key, p));
            case CMD_CLEAR_USERS -> state.users.clear();
            case CMD_SET_NAME -> {
                // 32 bytes: the UTF-8 name from byte 0, its length in byte 31
                if (p.length < 32) {
                    return BAD_COMMAND;
                }
                name = state.name = new String(p, 0, Math.min(p[31] & 0xFF, 31), StandardCharsets.UTF_8);
            }
            case CMD_CLEAR_PWR_RELOAD -> state.powerReload = false;
            case CMD_SET_GUEST_PERIOD -> {
                // the guest id as ASCII hex, then 15 bytes of periods
                if (p.length < 15) {
                    return BAD_COMMAND;
                }
                User guest;
                try {
                    guest = user(HexFormat.of().parseHex(new String(p, 0, p.length - 15, StandardCharsets.US_ASCII)));
                } catch (IllegalArgumentException e) {
                    guest = null;
                }
                if (guest == null) {
                    return BAD_COMMAND;
                }
                guest.periods = Arrays.copyOfRange(p, p.length - 15, p.length);
            }
            case CMD_LOAD_DATA -> {
                // item 0: the auto-lock delay (seconds, as SesameDevice2.setAutoLockInterval reads it), auto-lock on
                if (p.length < 1 || p[0] != 0) {
                    return BAD_COMMAND;
                }
                loaded = new byte[]{(byte) state.autoLockDelay, (byte) (state.autoLock ? 1 : 0)};
            }
            case CMD_ENABLE_DFU -> {
                // the bootloader starts: the link that asked goes down (3 s on, once the app has its answer) unless the phone drops it first
                if (dfu != null) {
                    return DONE;
                }
                dfu = new Dfu();
                Central asked = central;
                System.out.println("lock " + address + ": DFU bootloader started");
                TIMER.schedule(() -> drop(asked), 3, TimeUnit.SECONDS);
            }
            default -> {
                return BAD_COMMAND;
            }
        }
        return DONE;
    }

    private User user(byte[] key) {
        for (User user : state.users) {
            if (Arrays.equals(user.key, key)) {
                return user;
            }
        }
        return null;
    }

    /** Angles set and apart: the bolt has somewhere to go. */
    private boolean set() {
        return state.lockAngle != null && state.unlockAngle != null && !state.lockAngle.equals(state.unlockAngle);
    }

    private boolean ready() {
        return set() && state.battery >= EMPTY_MV;
    }

    /** Turns the bolt for who (16 bytes of the history), noting it with the history's command bits. */
    private int move(boolean lock, byte[] who, int bits, String how) {
        if (!ready()) {
            return set() ? LOW_BATTERY : NOT_SET;
        }
        state.locked = lock;
        state.position = lock ? state.lockAngle : state.unlockAngle;
        record(who, bits);
        System.out.println("lock " + address + ": bolt " + (lock ? "locked" : "unlocked") + how);
        scheduleAutoLock();
        return DONE;
    }

    private void scheduleAutoLock() {
        if (autoLockTimer != null) {
            autoLockTimer.cancel(false);
            autoLockTimer = null;
        }
        if (state.autoLock && !state.locked) {
            int run = ++autoLockRun;
            autoLockTimer = TIMER.schedule(() -> autoLock(run), state.autoLockDelay, TimeUnit.SECONDS);
        }
    }

    private synchronized void autoLock(int run) {
        if (run == autoLockRun && state.autoLock && !state.locked && move(true, AUTO, 1, " (auto-lock)") == DONE) {
            changed(null);
        }
    }

    /** Keeps the state and tells a linked phone the new value, if it differs from the one before (null: any). */
    private void changed(byte[] before) {
        keep();
        byte[] after = value();
        if (!Arrays.equals(before, after)) {
            send(GattUuids.ilockReadUuid, after);
        }
    }

    private synchronized void drop(Central link) {
        if (link != null && central == link) {
            super.disconnect();
            link.drop();
        }
    }

    // ---- the bootloader

    private boolean dfuWrite(boolean control, byte[] v) {
        if (v.length == 0) {
            return false;
        }
        if (!control) {
            if (dfu.sizesDue && v.length == 12) {
                // soft device, bootloader and application sizes: this lock takes an application only
                ByteBuffer sizes = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
                int softDevice = sizes.getInt(), bootloader = sizes.getInt();
                dfu.size = sizes.getInt();
                dfu.sizesDue = false;
                dfuAnswer(1, softDevice == 0 && bootloader == 0 && dfu.size > 0 && dfu.size % 4 == 0 ? 1 : 4);
            } else if (dfu.image != null) {
                dfu.image.write(v, 0, v.length);
                dfu.packets++;
                int received = dfu.image.size();
                if (received >= dfu.size) {
                    dfuAnswer(3, received == dfu.size ? 1 : 4);
                } else if (dfu.receipts > 0 && dfu.packets % dfu.receipts == 0) {
                    send(DFU_CONTROL, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).putInt(received).array());
                }
            } else if (dfu.init != null) {
                dfu.init.write(v, 0, v.length);
            } else {
                return false;
            }
            return true;
        }
        switch (v[0]) {
            case 1 -> dfu.sizesDue = true;
            case 2 -> {
                if (v.length > 1 && v[1] == 0) {
                    dfu.init = new ByteArrayOutputStream();
                } else {
                    dfuAnswer(2, dfu.init != null && dfu.init.size() >= 14 ? 1 : 2);
                }
            }
            case 8 -> dfu.receipts = v.length > 2 ? (v[1] & 0xFF) | (v[2] & 0xFF) << 8 : 0;
            case 3 -> {
                dfu.image = new ByteArrayOutputStream();
                dfu.packets = 0;
            }
            case 4 -> {
                dfu.valid = validImage();
                dfuAnswer(4, dfu.image == null ? 2 : dfu.valid ? 1 : 5);
            }
            case 5, 6 -> {
                // activate (a valid image) or reset: the lock starts again, the link goes down
                if (v[0] == 5 && dfu.valid) {
                    byte[] init = dfu.init.toByteArray();
                    state.firmware = Arrays.copyOfRange(init, 4, 7);
                    keep();
                    System.out.println("lock " + address + ": firmware " + (2000 + state.firmware[0]) + "-" + state.firmware[1] + "-" + state.firmware[2] + " installed");
                }
                dfu = null;
                Central asked = central;
                TIMER.schedule(() -> drop(asked), 100, TimeUnit.MILLISECONDS);
            }
            default -> dfuAnswer(v[0], 3);
        }
        return true;
    }

    /**
     * The init packet: device type, revision (u16 each), the application version (u32: year since
     * 2000, month, day, 0), the soft devices it needs (count u16, then u16 each), the image's CRC-16
     * (CCITT, from 0xFFFF); the image is all the size announced.
     */
    private boolean validImage() {
        if (dfu.image == null || dfu.init == null || dfu.image.size() != dfu.size) {
            return false;
        }
        byte[] init = dfu.init.toByteArray();
        return init.length >= 14 && ((init[init.length - 2] & 0xFF) | (init[init.length - 1] & 0xFF) << 8) == crc16(dfu.image.toByteArray());
    }

    /** CRC-16 (CCITT, from 0xFFFF) as a DFU init packet carries it. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = (crc >>> 8 | crc << 8) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    private void dfuAnswer(int request, int status) {
        send(DFU_CONTROL, new byte[]{0x10, (byte) request, (byte) status});
    }

    private void keep() {
        BackendServer.keep(file, state);
    }

    // ---- records

    /** HistoryRecord: year since 2000, command bits << 4 | month, day, hour, minute, second (the lock's
     *  clock, UTC), then 16 bytes naming who: the access key, or MD5 of "sesame-auto" / "sesame-manual". */
    private void record(byte[] who, int bits) {
        ZonedDateTime t = Instant.ofEpochMilli(System.currentTimeMillis() + state.clockOffset).atZone(ZoneOffset.UTC);
        ByteBuffer b = ByteBuffer.allocate(22);
        b.put((byte) (t.getYear() - 2000)).put((byte) (bits << 4 | t.getMonthValue())).put((byte) t.getDayOfMonth())
                .put((byte) t.getHour()).put((byte) t.getMinute()).put((byte) t.getSecond()).put(who, 0, 16);
        state.history.add(b.array());
        if (state.history.size() > HISTORY_MAX) {
            state.history.remove(0);
        }
    }

    /** StatusParser, little-endian: code, battery %, unlock angle from the lock angle (s16), users, history count (u16). */
    private byte[] status(int code) {
        int percent = Math.max(0, Math.min(100, (state.battery - EMPTY_MV) * 100 / (FULL_MV - EMPTY_MV)));
        return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) code).put((byte) percent)
                .putShort((short) (set() ? state.unlockAngle - state.lockAngle : 0))
                .put((byte) Math.min(state.users.size(), 255)).putShort((short) Math.min(state.history.size(), 0xFFFF)).array();
    }

    /** DataParser, little-endian: battery mV (u16), position from the lock angle (s16), 3 zero bytes, flags, history count (u16). */
    private byte[] value() {
        int flags = (set() ? VALID : 0) | (state.powerReload ? POWER_RELOAD : 0) | (state.locked ? LOCKED : 0);
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) Math.max(1, Math.min(state.battery, 0xFFFF)))
                .putShort((short) (state.position - (state.lockAngle == null ? 0 : state.lockAngle))).put(new byte[3])
                .put((byte) flags).putShort((short) Math.min(state.history.size(), 0xFFFF)).array();
    }

    /** IlockVersion: firmware year since 2000, month, day, then the clock (UTC): year since 2000, month, day, hour, minute, second, day of week (Sunday 0). */
    private byte[] version() {
        ZonedDateTime t = Instant.ofEpochMilli(System.currentTimeMillis() + state.clockOffset).atZone(ZoneOffset.UTC);
        return new byte[]{state.firmware[0], state.firmware[1], state.firmware[2], (byte) (t.getYear() - 2000), (byte) t.getMonthValue(),
                (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(),
                (byte) (t.getDayOfWeek().getValue() % 7)};
    }

    private static byte[] hmac(byte[] password, byte[] cmd) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password, "HmacSHA256"));
            return mac.doFinal(Arrays.copyOfRange(cmd, 32, cmd.length));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
