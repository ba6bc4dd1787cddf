package app.sesame;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import app.sesame.stub.BlePeripheral;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Bluetooth radio, as the start and the tests need it: the adapter with its state
 * broadcasts, scans that see the device stand-ins in reach, GATT links to them and bonding. Its
 * shadows go in {@code @Config(shadows = ...)}; GATT callbacks come on one binder thread, as on a
 * phone, and scan results on the main thread.
 */
public final class Phone {
    /** The devices in the phone's Bluetooth reach. */
    public static final List<BlePeripheral> near = new CopyOnWriteArrayList<>();
    /** The open GATT links, by address. */
    static final Map<String, BluetoothGatt> links = new java.util.concurrent.ConcurrentHashMap<>();
    /** An activity that finished its task's activities with it (finishAffinity), for the start to drop them. */
    public static volatile android.app.Activity affinityFinished;

    private static final ScheduledExecutorService BINDER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "bluetooth-binder");
        t.setDaemon(true);
        return t;
    });
    private static Thread advertising;

    private Phone() {
    }

    /** Switches the adapter on or off and tells the app, as a phone's settings switch does. */
    public static void bluetooth(boolean on) {
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        if (!on) {
            // the radio off drops every link
            for (BluetoothGatt gatt : links.values()) {
                ((Gatt) org.robolectric.shadow.api.Shadow.extract(gatt)).disconnect();
            }
        }
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
    }

    /** A device stand-in comes into the radio's reach, or leaves it: its link drops, as the radio off drops it. */
    public static void reach(BlePeripheral p, boolean in) {
        near.remove(p);
        if (in) {
            near.add(p);
        } else if (links.containsKey(p.address)) {
            ((Gatt) org.robolectric.shadow.api.Shadow.extract(links.get(p.address))).disconnect();
        }
    }

    /** Starts the radio's scanning: every half second the app's running scans get what is in reach. */
    public static synchronized void start() {
        if (advertising != null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        advertising = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                main.post(Phone::scan);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "bluetooth-scan");
        advertising.setDaemon(true);
        advertising.start();
    }

    public static synchronized void stop() {
        if (advertising != null) {
            advertising.interrupt();
            advertising = null;
        }
        near.clear();
    }

    /** One round of advertisements to the app's running scans. */
    public static void scan() {
        BluetoothAdapter adapter = adapter();
        if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (BlePeripheral p : near) {
            ScanResult result = advertisement(adapter, p);
            if (result == null) {
                continue;
            }
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                ScanCallback callback = scan.scanCallback();
                boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters() == null ? List.<ScanFilter>of() : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
                if (callback != null && matches) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    /** The scan record of what the device advertises now, or null when it doesn't. */
    static ScanResult advertisement(BluetoothAdapter adapter, BlePeripheral p) {
        List<UUID> services = p.advertisedServices();
        if (services == null) {
            return null;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06});
        for (UUID uuid : services) {
            ByteBuffer b = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            record.writeBytes(b.array());
        }
        byte[] data = p.manufacturerData();
        if (data != null) {
            record.write(data.length + 3);
            record.write(0xFF);
            record.write(p.companyId() & 0xFF);
            record.write((p.companyId() >> 8) & 0xFF);
            record.writeBytes(data);
        }
        for (Map.Entry<UUID, byte[]> entry : p.serviceData().entrySet()) {
            int short16 = (int) (entry.getKey().getMostSignificantBits() >>> 32) & 0xFFFF;
            record.write(entry.getValue().length + 3);
            record.write(0x16);
            record.write(short16 & 0xFF);
            record.write(short16 >> 8);
            record.writeBytes(entry.getValue());
        }
        BluetoothDevice device = adapter.getRemoteDevice(p.address);
        shadowOf(device).setName(p.name);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static BlePeripheral peer(String address) {
        for (BlePeripheral p : near) {
            if (p.address.equalsIgnoreCase(address)) {
                return p;
            }
        }
        return null;
    }

    static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(intent));
    }

    /** A link to a device stand-in: the app's BluetoothGatt carried to it. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        BluetoothGatt real;
        private BlePeripheral linked;
        private final List<BluetoothGattService> table = new ArrayList<>();
        /** Closed by the app: as on a phone, its callbacks stop (a late one would read as another link's). */
        private volatile boolean closed;

        /**
         * What the device answers or sends reaches the app a connection interval (7.5 ms, Bluetooth LE's
         * shortest) later, as over a phone's radio, so a request's caller is waiting by then: Nordic's DFU
         * library checks only before it waits whether its descriptor write was answered, and an answer that
         * came first left it waiting for good.
         */
        private void callback(java.util.function.Consumer<BluetoothGattCallback> call) {
            BINDER.schedule(() -> {
                BluetoothGattCallback callback = getGattCallback();
                if (callback != null && !closed) {
                    call.accept(callback);
                }
            }, 7500, TimeUnit.MICROSECONDS);
        }

        /** Opens the link, as the phone's stack does after connectGatt or connect. */
        void open() {
            BlePeripheral p = peer(real.getDevice().getAddress());
            BINDER.execute(() -> {
                if (p == null || p.linked() || !adapter().isEnabled()) {
                    callback(c -> c.onConnectionStateChange(real, 133, BluetoothProfile.STATE_DISCONNECTED));
                    return;
                }
                linked = p;
                links.put(p.address, real);
                p.connect(new BlePeripheral.Central() {
                    @Override
                    public void notify(UUID uuid, byte[] value) {
                        callback(c -> {
                            BluetoothGattCharacteristic ch = characteristic(uuid);
                            if (ch != null) {
                                ch.setValue(value);
                                c.onCharacteristicChanged(real, ch);
                            }
                        });
                    }

                    @Override
                    public void drop() {
                        linked = null;
                        links.remove(p.address, real);
                        callback(c -> c.onConnectionStateChange(real, 0x13, BluetoothProfile.STATE_DISCONNECTED));
                        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, real.getDevice()));
                    }
                });
                callback(c -> c.onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
                if (p.asksToPair() && real.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                    // the device's security request: the phone pairs with it (Just Works)
                    ((Device) org.robolectric.shadow.api.Shadow.extract(real.getDevice())).createBond();
                }
            });
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid) {
            for (BluetoothGattService s : table) {
                if (s.getCharacteristic(uuid) != null) {
                    return s.getCharacteristic(uuid);
                }
            }
            return null;
        }

        @Implementation
        @Override
        protected boolean connect() {
            open();
            return true;
        }

        @Implementation
        @Override
        protected void disconnect() {
            BlePeripheral p = linked;
            linked = null;
            if (p != null) {
                links.remove(p.address, real);
                p.disconnect();
                callback(c -> c.onConnectionStateChange(real, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
            }
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            BlePeripheral p = linked;
            linked = null;
            if (p != null) {
                links.remove(p.address, real);
                p.disconnect();
            }
            super.close();
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            BlePeripheral p = linked;
            if (p == null) {
                return false;
            }
            table.clear();
            for (Map.Entry<UUID, List<UUID>> s : p.services().entrySet()) {
                BluetoothGattService service = new BluetoothGattService(s.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (UUID uuid : s.getValue()) {
                    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    ch.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigUuid,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    service.addCharacteristic(ch);
                }
                table.add(service);
            }
            callback(c -> c.onServicesDiscovered(real, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        @Override
        protected List<BluetoothGattService> getServices() {
            return new ArrayList<>(table);
        }

        @Implementation
        @Override
        protected BluetoothGattService getService(UUID uuid) {
            for (BluetoothGattService s : table) {
                if (s.getUuid().equals(uuid)) {
                    return s;
                }
            }
            return null;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            return linked != null;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            BlePeripheral p = linked;
            if (p == null) {
                return false;
            }
            callback(c -> {
                byte[] value = p.read(characteristic.getUuid());
                if (value != null) {
                    characteristic.setValue(value);
                }
                c.onCharacteristicRead(real, characteristic, value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            return write(characteristic, characteristic.getValue());
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            characteristic.setValue(value);
            return write(characteristic, value) ? BluetoothGatt.GATT_SUCCESS : 201;
        }

        private boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
            BlePeripheral p = linked;
            if (p == null || value == null) {
                return false;
            }
            byte[] sent = Arrays.copyOf(value, value.length);
            callback(c -> {
                boolean ok = p.write(characteristic.getUuid(), sent);
                c.onCharacteristicWrite(real, characteristic, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            return describe(descriptor, descriptor.getValue());
        }

        @Implementation
        @Override
        protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
            descriptor.setValue(value);
            return describe(descriptor, value) ? BluetoothGatt.GATT_SUCCESS : 201;
        }

        private boolean describe(BluetoothGattDescriptor descriptor, byte[] value) {
            BlePeripheral p = linked;
            if (p == null) {
                return false;
            }
            callback(c -> {
                if (GattUuids.clientConfigUuid.equals(descriptor.getUuid())) {
                    p.subscribe(descriptor.getCharacteristic().getUuid(), value != null && value.length > 0 && value[0] != 0);
                }
                c.onDescriptorWrite(real, descriptor, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            BlePeripheral p = linked;
            if (p == null) {
                return false;
            }
            callback(c -> c.onMtuChanged(real, p.mtu(mtu), BluetoothGatt.GATT_SUCCESS));
            return true;
        }
    }

    /** A remote device: connectGatt opens a link to the stand-in at its address; bonding is granted. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        /** Bonds are the phone's, by address, whichever object names the device. */
        static final Map<String, Integer> bonds = new java.util.concurrent.ConcurrentHashMap<>();
        @RealObject
        BluetoothDevice real;

        @Implementation
        @Override
        protected int getBondState() {
            return bonds.getOrDefault(real.getAddress(), BluetoothDevice.BOND_NONE);
        }

        private BluetoothGatt opened(BluetoothGatt gatt) {
            ((Gatt) org.robolectric.shadow.api.Shadow.extract(gatt)).open();
            return gatt;
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            return opened(super.connectGatt(context, autoConnect, callback));
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            return opened(super.connectGatt(context, autoConnect, callback, transport));
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport, int phy) {
            return opened(super.connectGatt(context, autoConnect, callback, transport, phy));
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport, int phy, Handler handler) {
            return opened(super.connectGatt(context, autoConnect, callback, transport, phy, handler));
        }

        @Implementation
        @Override
        public boolean createBond() {
            if (peer(real.getAddress()) == null) {
                return false;
            }
            bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
            bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
            return true;
        }

        @Implementation
        @Override
        protected boolean createBond(int transport) {
            return createBond();
        }

        @Implementation
        @Override
        protected boolean removeBond() {
            if (getBondState() != BluetoothDevice.BOND_BONDED) {
                return false;
            }
            bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
            return true;
        }

        private void bond(int previous, int state) {
            bonds.put(real.getAddress(), state);
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, real)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        }
    }

    /** The system's Bluetooth manager: a device's GATT connection state is that of its link. */
    @Implements(BluetoothManager.class)
    public static class Manager extends org.robolectric.shadows.ShadowBluetoothManager {
        @Implementation
        protected int getConnectionState(BluetoothDevice device, int profile) {
            return links.containsKey(device.getAddress()) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /** Android's dangerous permissions, which an app asks for at run time. */
    private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS", "android.permission.READ_SMS", "android.permission.BODY_SENSORS",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");

    /**
     * The install: the manifest's install-time permissions are granted before the application
     * starts, the run-time ones wait for the system's dialog; the service it binds runs.
     */
    @Implements(android.app.Instrumentation.class)
    public static class Install extends org.robolectric.shadows.ShadowInstrumentation {
        @RealObject
        android.app.Instrumentation real;

        @Implementation
        protected void callApplicationOnCreate(Application app) throws Exception {
            for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!RUNTIME_PERMISSIONS.contains(permission)) {
                    shadowOf(app).grantPermissions(permission);
                }
            }
            // Google Play services is on the phone (its maps module is PlayServicesMaps)
            android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
            gms.packageName = "com.google.android.gms";
            gms.versionCode = 12451000;
            gms.applicationInfo = new android.content.pm.ApplicationInfo();
            gms.applicationInfo.packageName = gms.packageName;
            gms.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(gms);
            // so is the Facebook app (its sign-in screen's stand-in, com.facebook.katana.ProxyAuth); the phone is an
            // emulator ("generic" brand) running the app's debug build, where the Facebook SDK takes an app it can't
            // check the signature of
            android.content.pm.PackageInfo facebook = new android.content.pm.PackageInfo();
            facebook.packageName = "com.facebook.katana";
            android.content.pm.ActivityInfo proxyAuth = new android.content.pm.ActivityInfo();
            proxyAuth.name = com.facebook.katana.ProxyAuth.class.getName();
            proxyAuth.packageName = facebook.packageName;
            facebook.activities = new android.content.pm.ActivityInfo[] {proxyAuth};
            shadowOf(app.getPackageManager()).installPackage(facebook);
            org.robolectric.shadows.ShadowBuild.setBrand("generic");
            app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
            // the manifest's content providers start before the application, as on a phone (the Facebook SDK's initialises it)
            for (android.content.pm.ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                org.robolectric.Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
            }
            org.robolectric.util.reflector.Reflector.reflector(Installing.class, real).callApplicationOnCreate(app);
            // Paho's MqttAndroidClient binds MqttService, which runs in the app's process
            Intent mqtt = new Intent(app, org.eclipse.paho.android.service.MqttService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(mqtt.getComponent(),
                    org.robolectric.Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class, mqtt).create().get().onBind(mqtt));
        }

        /** A service that the app starts runs in its process (Running); MqttService runs already, bound at the install. */
        @Override
        protected android.content.ComponentName startService(Intent intent) {
            android.content.ComponentName name = super.startService(intent);
            try {
                Class<? extends android.app.Service> type = Class.forName(name.getClassName()).asSubclass(android.app.Service.class);
                if (type != org.eclipse.paho.android.service.MqttService.class) {
                    int startId = Running.starts.merge(type, 1, Integer::sum);
                    new Handler(Looper.getMainLooper()).post(() -> Running.start(type, intent, startId));
                }
            } catch (ClassNotFoundException | NullPointerException e) {
                // no such service in the app: nothing runs, as on a phone
            }
            return name;
        }
    }

    /** A started service: created at its first start, given each start; an IntentService is destroyed once it stops itself after the last start asked for. */
    @Implements(android.app.IntentService.class)
    public static class Running extends org.robolectric.shadows.ShadowIntentService {
        static final Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> started = new java.util.concurrent.ConcurrentHashMap<>();
        static final Map<Class<?>, Integer> starts = new java.util.concurrent.ConcurrentHashMap<>();
        @RealObject
        android.app.Service real;

        static void start(Class<? extends android.app.Service> type, Intent intent, int startId) {
            started.computeIfAbsent(type, t -> org.robolectric.Robolectric.buildService(type, intent).create())
                    .withIntent(intent).startCommand(0, startId);
        }

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stopped();
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            if (starts.getOrDefault(real.getClass(), 0) == startId) {
                stopped();
            }
        }

        private void stopped() {
            org.robolectric.android.controller.ServiceController<?> service = started.remove(real.getClass());
            if (service != null) {
                new Handler(Looper.getMainLooper()).post(service::destroy);
            }
        }
    }

    /**
     * Android runs an app from its root directory, {@code /}: the names that Nordic's DFU library gives
     * the entries of a ZIP are their canonical paths from there (needs {@code instrumentedPackages}).
     */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class Root {
        @Implementation
        protected String validateFilename(String filename, String intendedDir) throws java.io.IOException {
            String path = new java.io.File("/", filename).getCanonicalPath();
            if (!path.startsWith(new java.io.File("/", intendedDir).getCanonicalPath())) {
                throw new IllegalStateException("File is outside extraction target directory.");
            }
            return path.substring(1);
        }
    }

    @org.robolectric.util.reflector.ForType(android.app.Instrumentation.class)
    interface Installing {
        @org.robolectric.util.reflector.Direct
        void callApplicationOnCreate(Application app);
    }

    /** The Wi-Fi networks the phone sees. */
    static final List<android.net.wifi.ScanResult> networks = new CopyOnWriteArrayList<>();

    /** A Wi-Fi network in the phone's reach, WPA2 unless open. */
    /**
     * The phone's network reaches Facebook's Graph API at the stand-ins (GraphServer), as the "sesame.local"
     * setting points the app's other services there (needs instrumentedPackages "com.facebook").
     */
    @Implements(className = "com.facebook.internal.ServerProtocol", isInAndroidSdk = false)
    public static class Facebook {
        @Implementation
        protected static String getGraphUrlBase() {
            return app.sesame.ClientSettings.local("https://graph.facebook.com/_graph");
        }
    }

    /** The SDK's Graph connections, without the chunked streaming that the JVM's connection (unlike a phone's) refuses for a GET. */
    @Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
    public static class Graph {
        @Implementation
        protected static java.net.HttpURLConnection createConnection(java.net.URL url) throws java.io.IOException {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "FBAndroidSDK");
            return connection;
        }
    }

    /** Whether the intent names another app's screen that has a stand-in here (the Facebook app's sign-in). */
    public static boolean standIn(Intent intent) {
        try {
            return android.app.Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void wifi(String ssid, boolean open) {
        android.net.wifi.ScanResult network = new android.net.wifi.ScanResult();
        network.SSID = ssid;
        network.BSSID = String.format("02:00:00:00:%02x:%02x", networks.size() / 256, networks.size() % 256);
        network.capabilities = open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
        network.level = -50;
        network.frequency = 2437;
        networks.add(network);
    }

    /** The phone's Wi-Fi: a scan ends with the networks in reach and its broadcast. */
    @Implements(android.net.wifi.WifiManager.class)
    public static class Wifi extends org.robolectric.shadows.ShadowWifiManager {
        @Implementation
        @Override
        protected boolean startScan() {
            setScanResults(new ArrayList<>(networks));
            broadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return true;
        }
    }

    /** An activity's finishAffinity also ends the activities below it in its task. */
    @Implements(android.app.Activity.class)
    public static class Task extends org.robolectric.shadows.ShadowActivity {
        @RealObject
        android.app.Activity real;

        @Implementation
        @Override
        protected void finishAffinity() {
            super.finishAffinity();
            affinityFinished = real;
        }
    }

    /** The adapter: the app's enable and disable switch the radio, with their broadcasts. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            bluetooth(true);
            return true;
        }

        @Implementation
        @Override
        protected boolean disable() {
            bluetooth(false);
            return true;
        }
    }
}
