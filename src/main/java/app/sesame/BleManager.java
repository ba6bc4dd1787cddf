/*
 * Manages Bluetooth LE scanning and GATT connections and turns system Bluetooth broadcasts and
 * scan results into work for the rest of the app. The constructor builds a receiver: when the
 * adapter turns on, it resets scan state, prepares the version-specific scan callback, creates a
 * GattCallback, starts scanning and enables HCI capture; when it turns off, it resets the device
 * registry and disconnects gateways. Both scan paths wrap each result in a BleScanData.DeviceScan
 * and hand it to BleAdvParser. scanState is shared by the start and stop methods and the
 * callbacks. Static helpers reach bonding, refresh and MTU calls, partly through reflection.
 */
package app.sesame;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Central BLE entry point. It owns scanning on both the legacy and Lollipop+ APIs, the GATT
 * callback, and a receiver that turns system Bluetooth broadcasts into GattEvent posts. The class
 * implements LeScanCallback itself so that on API below 21 it can register itself as the legacy
 * scan callback.
 */
public final class BleManager implements BluetoothAdapter.LeScanCallback {
    /**
     * shared instance of BleManager
     */
    public static BleManager instance;
    /**
     * flag to indicate if this has been initialized already
     */
    public boolean initialized = false;
    /**
     * whether the device has Bluetooth LE at all
     */
    public boolean bleSupported = false;
    /**
     * the app context
     */
    public Context context;
    public BluetoothManager bluetoothManager = null;
    /**
     * Filled lazily from the default adapter by startBleScan and stopBleScan. connectGatt
     * dereferences it directly, so one of those must have run first.
     */
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * state of BLE Scanning, 0 = stopped, 1 =  scanning started, 2 = scan is ongoing
     */
    public int scanState = 0;
    /**
     * callback when new scan results are returned
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * callback when gatt connectivity state changes
     */
    public BluetoothGattCallback gattCallback = null;
    /**
     * receiver for system events (bond state change, ACL connected, etc)
     */
    public BroadcastReceiver stateReceiver = null;
    // Lollipop+ specific
    private BluetoothLeScanner leScanner = null;
    /**
     * Set only by setupScan. startLollipopScan passes these three fields to the scanner, so
     * setupScan must run before any scan on API 21+; the STATE_ON branch of the receiver does
     * this.
     */
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback = null;

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Constructor
     */
    public BleManager() {
        // Captures the manager, because inside the anonymous receiver "this" refers to the
        // receiver, not to BleManager.
        BleManager manager = this;

        /*
         * handle bond state, adapter state and ACL connectivity changes
         */
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                // Dispatches on the broadcast action; actions other than bond, adapter-state and
                // ACL changes fall through every branch and are ignored.
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    // get the bond state change result
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final String address = AddressUtils.formatAddress(device.getAddress());
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                    // The default label covers BluetoothDevice.ERROR and any unlisted value. A
                    // broadcast missing the extra therefore logs "BOND NONE" but still posts the
                    // raw ERROR value in bondState.
                    String stateString = "BOND NONE";
                    switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        stateString = "BOND NONE";
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        stateString = "BOND BONDING";
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        stateString = "BOND BONDED";
                        break;
                    }
                    Logger.info("BluetoothManager", "[" + address + "]Received action: " + action + ", new bond state: " + stateString);

                    if (device != null) {
                        // bond state change event
                        GattEvent btevt = new GattEvent(256, address);
                        // Listeners of event 256 get both the device object and the raw bond state
                        // integer, not the log label.
                        btevt.device = device;
                        btevt.bondState = bondState;
                        EventBus.getInstance().post(btevt);
                    }
                }

                else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // get the adapter state result. Ignore other kinds of state
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Intermediate states such as TURNING_ON and TURNING_OFF return here, so no
                    // adapter event is posted for them.
                    if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;

                    Logger.info("BluetoothManager", "[None]Received action: ACTION_STATE_CHANGED, new adapter state:" + state);

                    if (state == BluetoothAdapter.STATE_ON) {
                        // reset the scan state
                        manager.scanState = 0;

                        // init the scanner
                        if (Build.VERSION.SDK_INT >= 21) {
                            // Rebuilds settings, filters and the ScanCallback each time the
                            // adapter comes back on.
                            manager.setupScan();
                        } else {
                            // Below API 21 the manager itself is the legacy callback, so results
                            // arrive in onLeScan.
                            manager.leScanCallback = manager;
                        }
                        // init the gatt callback
                        manager.gattCallback = new GattCallback(manager);

                        // This runs after the callbacks are assigned, because startBleScan passes
                        // leScanCallback or scanCallback to the system.
                        manager.startBleScan();

                        // Runs after the scan request whether or not the scan started; its result
                        // is ignored.
                        enableHciCapture();
                    }

                    else if (state == BluetoothAdapter.STATE_OFF) {
                        // Creates the registry on demand so the reset runs even if nothing has
                        // used it yet.
                        if (DeviceRegistry.instance == null) {
                            DeviceRegistry.instance = new DeviceRegistry();
                        }
                        DeviceRegistry.instance.reset();
                        if (GatewayManager.instance == null) {
                            GatewayManager.instance = new GatewayManager();
                        }
                        // Every gateway is disconnected when the adapter goes off, because those
                        // links cannot survive it.
                        GatewayManager.instance.disconnectAll();

                    }

                    // adapter state change event
                    GattEvent btevt = new GattEvent(258, "");
                    // Event 258 is posted for both ON and OFF with an empty address. Listeners
                    // must read the adapter state themselves, because the event carries no state
                    // field.
                    EventBus.getInstance().post(btevt);
                }

                else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
                        || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
                        || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    // get the acl connectivity change result. Notify events to listeners
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final String address = AddressUtils.formatAddress(device.getAddress());
                    Logger.info("BluetoothManager", "[" + address + "]Received action: " + action);

                    // ACL action event
                    GattEvent btevt = new GattEvent(257, address);
                    // Connected, disconnect-requested and disconnected all share event code 257,
                    // so the action string is the only way listeners can tell them apart.
                    btevt.action = action;
                    EventBus.getInstance().post(btevt);
                }

            } // onReceive
        }; // stateReceiver
    } // constructor

    /**
     * @return list of service uuid filters (one filter for every service)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ArrayList<ScanFilter> buildScanFilters() {
        // Builds one filter per service UUID. Android returns a result when it matches any filter
        // in the list, so a device advertising just one of the listed services passes.
        ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        for (UUID serviceUuid : GattUuids.uuids) {
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(new ParcelUuid(serviceUuid));
            scanFilters.add(builder.build());
        }
        return scanFilters;
    }

    /**
     * build callback handlers and filters/settings for L+
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void setupScan() {
        // Low-latency mode scans continuously, trading power for the quickest discovery.
        this.scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // A fresh list on each call keeps repeated STATE_ON events from piling up duplicate
        // filters.
        this.scanFilters = new ArrayList<>();
        scanFilters.addAll(buildScanFilters());
        BleManager manager = this;
        // stopScan must receive the same callback object that started the scan, so this field
        // links startLollipopScan and stopLollipopScan.
        this.scanCallback = new ScanCallback() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public final void onScanResult(int callbackType, ScanResult result) {
                // Results without a device or a scan record are dropped before parsing.
                if (result.getDevice() != null && result.getScanRecord() != null) {
                    // The first result moves state 1 (requested) to 2 (confirmed running); later
                    // results leave it at 2.
                    if (manager.scanState == 1) {
                        manager.scanState = 2;
                    }
                    BleScanData.DeviceScan scanObj1 = new BleScanData.DeviceScan(
                            result.getDevice(), result.getRssi(),
                            result.getScanRecord().getServiceUuids(),
                            result.getScanRecord().getManufacturerSpecificData(),
                            result.getScanRecord().getServiceData()
                    );
                    // The parser is created on demand, so results are never lost to a missing
                    // instance.
                    if (BleAdvParser.instance == null) BleAdvParser.instance = new BleAdvParser();
                    BleAdvParser.instance.handleScanResult(scanObj1);
                }
            } // onScanResult

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public final void onBatchScanResults(List<ScanResult> results) {
                // Batch results go through the same null checks and parser but, unlike single
                // results, do not update scanState.
                for (ScanResult scanRes : results) {
                    if (scanRes.getDevice() != null && scanRes.getScanRecord() != null) {
                        BleScanData.DeviceScan scanObj2 = new BleScanData.DeviceScan(
                                scanRes.getDevice(),scanRes.getRssi(),
                                scanRes.getScanRecord().getServiceUuids(),
                                scanRes.getScanRecord().getManufacturerSpecificData(),
                                scanRes.getScanRecord().getServiceData()
                        );
                        if (BleAdvParser.instance == null) BleAdvParser.instance = new BleAdvParser();
                        BleAdvParser.instance.handleScanResult(scanObj2);
                    }
                }
            } // onBatchScanResults

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public final void onScanFailed(int errCode) {
                Logger.critical("BluetoothManager", "[onScanFailed][+], Error Code = " + errCode);

                // SCAN_FAILED_ALREADY_STARTED
                if (errCode == SCAN_FAILED_ALREADY_STARTED) {
                    // A scan already running counts as ongoing, so later startBleScan calls return
                    // early instead of retrying.
                    manager.scanState = 2;
                }

                // SCAN_FAILED_FEATURE_UNSUPPORTED
                else if (errCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    // Resets to stopped and retries at once. Other error codes are only logged, so
                    // scanState stays at the 1 that startBleScan set.
                    manager.scanState = 0;
                    manager.startBleScan();
                }
            } // onScanFailed
        }; // scanCallback
    } // setupScan

    /**
     * Start BLE Scan
     * Support for both L+ and K-
     */
    public final void startBleScan() {
        Logger.debug("BluetoothManager", "[startBleScan][+].");

        // make sure the adapter is initialized
        if (bluetoothAdapter == null) {
            // Lazily resolves the adapter; on a device without Bluetooth this stays null and the
            // next check returns.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            return;
        }

        // make sure we have bluetooth access
        if (!bluetoothAdapter.isEnabled()) {
            if (MemberPreference.preferences == null) {
                // The preference store must exist before the adapter-off path can decide whether
                // to enable Bluetooth.
                throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
            }
            // Defaults to true when the key is absent. enable() only starts turning the adapter
            // on, so this call returns; the scan then begins from the STATE_ON broadcast.
            if (MemberPreference.preferences.getBoolean("auto_bluetooth_enabled", true)) {
                Logger.debug("BluetoothManager", "[startBleScan][+], enable bluetooth...");
                bluetoothAdapter.enable();
            }
            return;
        }


        // if SDK version is >= 23, need to request access location
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23+ scanning needs fine location. context must already be assigned here, and
            // a denied permission leaves scanState untouched.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.warn("BluetoothManager", "[startBleScan][+], need get location permission first, return...");
                return;
            }
        }

        // skip if a scan is already ongoing
        if (scanState == 2) {
            // Only state 2 blocks. A second call while in state 1 (before any result) issues
            // another start; on API 21+ the system may answer ALREADY_STARTED, which onScanFailed
            // turns into 2.
            Logger.warn("BluetoothManager", "[startBleScan][+], already enable, return....");
            return;
        }

        // start the scan
        boolean result;
        if (Build.VERSION.SDK_INT >= 21) {
            Logger.info("BluetoothManager", "startScan 21");
            // This returns true as soon as startScan does not throw; real failures arrive later in
            // onScanFailed.
            result = startLollipopScan();
        } else {
            Logger.info("BluetoothManager", "startScan 20");
            result = startLegacyScan();
        }
        // On failure scanState is left as it was, so the next call attempts the start again.
        if (!result) {
            Logger.warn("BluetoothManager", "[startBleScan][+], Scan doesn't start due to some error, try again...");
            // sth went wrong
        } else {
            // State 1 means the start was accepted but no result has arrived yet.
            scanState = 1;
        }
        Logger.debug("BluetoothManager", "[startBleScan][-], result: " + result);
    } // startBleScan

    /**
     * start K- ble scanning
     * @return start scan success or not
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean startLegacyScan() {
        try {
            // startLeScan reports success as a boolean, and any exception is mapped to false.
            return bluetoothAdapter.startLeScan(leScanCallback);
        } catch (Exception e) {
            Logger.warn("BluetoothManager", "[startBleScan][-], failed:", e);
            return false;
        }
    }

    /**
     * start L+ ble scanning
     * @return start scan success or not
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startLollipopScan() {
        // The scanner is fetched once and cached. If the adapter gave no scanner, the startScan
        // call throws and is reported as false.
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        try {
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
            return true;
        } catch (Exception e) {
            Logger.warn("BluetoothManager", "[startBleScan][-], failed:", e);
            return false;
        }
    }

    /**
     * stop BLE Scan
     * Support for both L+ and K-
     */
    public final void stopBleScan() {
        // make sure the adapter is initialized
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            return;
        }

        // make sure we have bluetooth access
        if (!bluetoothAdapter.isEnabled()) {
            // scanState is not reset while the adapter is off; the STATE_ON branch of the receiver
            // resets it to 0 instead.
            return;
        }

        if (scanState == 0) {
            // State 0 means no start was accepted, so there is nothing to stop.
            Logger.warn("BluetoothManager", "[stopBleScan][+], already disable, return....");
            return;
        }

        // stop the scan
        if (Build.VERSION.SDK_INT >= 21) {
            Logger.info("BluetoothManager", "[stopBleScan L][+].");
            // The stop result is ignored, and scanState becomes 0 either way.
            stopLollipopScan();
        } else {
            Logger.info("BluetoothManager", "[stopBleScan KK][+].");
            stopLegacyScan();
        }
        scanState = 0;
    } // stopBleScan

    /**
     * stop K- ble scanning
     * @return stop scan success or not
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean stopLegacyScan() {
        try {
            // The same callback object used by startLeScan must be passed, or the system cannot
            // match the scan to stop.
            bluetoothAdapter.stopLeScan(leScanCallback);
            return true;
        } catch (Exception e) {
            Logger.warn("BluetoothManager", "[stopBleScan][-], failed:", e);
            return false;
        }
    }

    /**
     * stop L+ ble scanning
     * @return stop scan success or not
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean stopLollipopScan() {
        try {
            // With no cached scanner nothing was started through it, so the method falls through
            // and returns false.
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
                return true;
            }
        } catch (Exception e) {
            Logger.warn("BluetoothManager", "[stopBleScan][-], failed:", e);
            return false;
        }
        return false;
    }

    /**
     * @param device bluetooth device
     */
    public static String getBtName(BluetoothDevice device) {
        String name = null;
        final String address = AddressUtils.formatAddress(device.getAddress());

        try {
            // Reads the device alias through reflection; if the method is missing or fails, the
            // method returns an empty string instead of null.
            Method method = BluetoothDevice.class.getMethod("getAlias");
            name = (String)method.invoke(device);
            Logger.info("BluetoothManager", "[" + address + "]getBtName[+], name: " + name);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.error("BluetoothManager", "[" + address + "]getBtName[-], exception: " + e);
        }
        return (name == null) ? "" : name;
    }

    /**
     * @param device bluetooth device
     */
    public static boolean removeBond(BluetoothDevice device) {
        boolean res = false;
        final String address = AddressUtils.formatAddress(device.getAddress());

        try {
            // removeBond is invoked by reflection; any reflection failure is logged and reported
            // as false.
            Method method = BluetoothDevice.class.getMethod("removeBond");
            res = (boolean)method.invoke(device);
            Logger.info("BluetoothManager", "[" + address + "]removeBond[+], res: " + res);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.error("BluetoothManager", "[" + address + "]removeBond[-], exception: " + e);
        }
        return res;
    }

    /**
     * @param gatt bluetooth gatt
     */
    public static boolean refreshGatt(BluetoothGatt gatt) {
        boolean res = false;
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());

        try {
            // Invokes the GATT object's refresh method by reflection; false covers both a false
            // result and a failed lookup.
            Method method = BluetoothGatt.class.getMethod("refresh");
            res = (boolean)method.invoke(gatt);
            Logger.info("BluetoothManager", "[" + address + "]refresh[+], res: " + res);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.error("BluetoothManager", "[" + address + "]refresh[-], exception: " + e);
        }
        return res;
    }

    /**
     * @param device bluetooth device to connect
     */
    public final BluetoothGatt connectGatt(BluetoothDevice device) {
        Logger.error("BluetoothManager", "bonded devices: " + bluetoothAdapter.getBondedDevices());
        // autoConnect is false, so a direct connection is attempted. On API 23+ the LE transport
        // is forced; every callback goes to gattCallback, which is assigned only in the STATE_ON
        // branch.
        if (Build.VERSION.SDK_INT >= 23) { // M
            return device.connectGatt(context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            return device.connectGatt(context, false, this.gattCallback);
        }
    }

    /**
     * @param gatt bluetooth gatt handle
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean requestMtu(BluetoothGatt gatt) {
        boolean res = false;
        final String address = AddressUtils.formatAddress(gatt.getDevice().getAddress());

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Requests an MTU of 128; the negotiated value arrives later through
                // GattCallback.onMtuChanged as event 269. Below API 21 nothing is requested and
                // false is returned.
                res = gatt.requestMtu(128);
                Logger.info("BluetoothManager", "[" + address + "]requestMtu[+], res: " + res);
            }
        } catch (Exception e) {
            Logger.error("BluetoothManager", "[" + address + "]requestMtu[-], exception: " + e);
        }
        return res;
    }

    /**
     * @param device the bluetooth device
     */
    public static boolean createBond(BluetoothDevice device) {
        // Below API 19 the method always returns false. API 23+ uses the transport-taking
        // overload, and 19 to 22 use the public createBond().
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 23) {
                return createBondApiV23(device);
            }
            return createBondApiV22(device);
        }
        return false;
    }

    /**
     * Create a bonding on API 19 to 22
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean createBondApiV22(BluetoothDevice device) {
        boolean res = false;
        final String address = AddressUtils.formatAddress(device.getAddress());

        try {
            res = device.createBond();
            Logger.info("BluetoothManager", "[" + address + "]createBondApiV22[+], res: " + res);
        } catch (Exception e) {
            Logger.error("BluetoothManager", "[" + address + "]createBondApiV22[-], exception: " + e);
        }
        return res;
    }

    /**
     * Create a bonding over LE transport on API 23 and newer
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean createBondApiV23(BluetoothDevice device) {
        boolean res = false;
        final String address = AddressUtils.formatAddress(device.getAddress());

        try {
            // The createBond(int) overload is looked up by reflection and called with the LE
            // transport.
            Method method = BluetoothDevice.class.getMethod("createBond", int.class);
            res = (boolean)method.invoke(device, BluetoothDevice.TRANSPORT_LE);
            Logger.info("BluetoothManager", "[" + address + "]createBondApiV23[+], res: " + res);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.error("BluetoothManager", "[" + address + "]createBondApiV23[-], exception: " + e);
        }
        return res;
    }

    /**
     * enable hci capture
     */
    @SuppressLint("PrivateApi")
    public static boolean enableHciCapture() {
        boolean res = false;
        try {
            @SuppressWarnings("JavaReflectionMemberAccess")
            Method method = BluetoothAdapter.class.getDeclaredMethod("configHciSnoopLog", boolean.class);
            // Invoked on the default adapter rather than the bluetoothAdapter field; a failed
            // lookup or call is logged and returns false.
            res = (boolean)method.invoke(BluetoothAdapter.getDefaultAdapter(), true);
            Logger.info("BluetoothManager", "enableHciCapture[+], res: " + res);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.error("BluetoothManager", "enableHciCapture[-], exception: " + e);
        }
        return res;
    }

    /**
     * called whenever new scan record is coming for K-
     */
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The legacy path confirms a running scan the same way the Lollipop callback does, moving
        // state 1 to 2.
        if (this.scanState == 1) {
            this.scanState = 2;
        }

        // construct the DeviceScan object
        ScanRecord tasks = ScanRecord.parseFromBytes(scanRecord);
        // A missing service UUID list becomes an empty list here, while the Lollipop callbacks
        // pass getServiceUuids() through unchanged, including null.
        BleScanData.DeviceScan scanObj = new BleScanData.DeviceScan(
                device, rssi,
                (tasks.getServiceUuids() == null) ? new ArrayList<ParcelUuid>() : tasks.getServiceUuids(),
                tasks.getManufacturerSpecificData(),
                tasks.getServiceData()
        );
        // Legacy results reach the same parser as the Lollipop path, so parsing does not depend on
        // the API level.
        if (BleAdvParser.instance == null) BleAdvParser.instance = new BleAdvParser();
        BleAdvParser.instance.handleScanResult(scanObj);
    }
}
