package app.sesame;

import co.elvotor.sesame.model.SesameData;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one device object for every stored SesameData, keyed by the lower-case device id, and
 * hands scanned lock advertisements to the device they name.
 */
public final class DeviceRegistry {
    public static DeviceRegistry instance;

    public final HashMap<String, SesameDataHolder> devices = new HashMap<>();

    public static DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    /**
     * Returns null when no device with that id is registered.
     */
    public final SesameDevice2 getDevice(String deviceId) {
        synchronized (devices) {
            return (SesameDevice2) devices.get(deviceId.toLowerCase());
        }
    }

    /**
     * Loads the stored data for the id; an existing device takes the new data, otherwise a new
     * device is created for it.
     */
    public final void register(String deviceId) {
        SesameData sesameData = SesameData.getSesameData(deviceId);
        synchronized (devices) {
            SesameDataHolder device = devices.get(sesameData.getDeviceId());
            if (device == null) {
                devices.put(sesameData.getDeviceId(), new SesameDevice2(sesameData));
            } else {
                device.updateData(sesameData);
            }
        }
    }

    public final void remove(String deviceId) {
        synchronized (devices) {
            devices.remove(deviceId.toLowerCase());
        }
    }

    /**
     * Registers every stored device again, so each one holds its current data.
     */
    public final void reload() {
        for (String deviceId : SesameData.getSesameDataIdList()) {
            register(deviceId);
        }
    }

    /**
     * Bluetooth went off: every device that is not in state 0 goes to state 2 (disconnected).
     */
    public final void reset() {
        synchronized (devices) {
            for (Map.Entry<String, SesameDataHolder> entry : devices.entrySet()) {
                SesameDataHolder device = entry.getValue();
                if (device.getBtState() != 0) {
                    device.setBtState(2);
                }
            }
        }
    }

    public final void onAdvertisement(GatewayAdvertisement advertisement) {
        applyAdvertisement(advertisement);
    }

    public final void onExtendedAdvertisement(GatewayAdvertisement advertisement) {
        applyAdvertisement(advertisement);
    }

    /**
     * The registered device with the advertised address takes the scan result; one that is due
     * an auto-unlock then connects and unlocks.
     */
    private void applyAdvertisement(GatewayAdvertisement advertisement) {
        String deviceId = HexUtils.toHex(advertisement.deviceMac).toLowerCase();
        if (getDevice(deviceId) == null) {
            // A lock this phone holds no key for is kept without permission, to be added.
            register(deviceId);
        }
        SesameDevice2 device = getDevice(deviceId);
        // an advertisement would replace the handle of a link being opened, up or closing (states 1, 3-6)
        if (device.getBtState() == 0 || device.getBtState() == 2) {
            device.applyScanResult(advertisement);
        }
        // The advertised flags (paired, lock bit, auto-connect...) go to the device as its
        // status advertisement; a malformed one is only logged.
        CmdTasks.ExStatus status = new CmdTasks.ExStatus();
        status.flags = advertisement.state;
        status.bytes = advertisement.advertisedMac;
        status.rssi = advertisement.rssi;
        try {
            device.updateAdvertisement(status);
            device.onAdvertisementSet(status);
        } catch (IllegalArgumentException e) {
            Logger.warn("DeviceRegistry", "applyAdvertisement[-], " + e.getMessage());
        }
        if (device.getSesameData().isShouldPerformAutoUnlock()) {
            device.connectAndUnlock();
        }
        // A lock that a screen holds connects again once it is in reach.
        DeviceStateMachineManager.getInstance().reconnect(deviceId);
    }
}
