/*
 * Holds the connection state for one device built from a SesameData record. It decodes the access
 * id and device password, records advertisement flags and signal strength, and starts a
 * step-driven Bluetooth connection through its ConnectSesameHandler. Each instance subscribes
 * itself to the event bus and reacts only to GATT events whose address equals its deviceId,
 * turning disconnect events into Bluetooth state 2 and a call to disconnectBt. Mutable fields are
 * guarded by the instance monitor.
 */
package app.sesame;

import android.bluetooth.BluetoothProfile;
import android.util.Base64;

import app.sesame.Procedure.ProcedureEvent;

import co.elvotor.sesame.model.SesameData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SesameConnection extends SesameDataHolder {
    private boolean advPairingFlag;
    private int advRssi;
    private byte[] accessId;
    private byte[] advAddress;
    private BtConnector.ConnectSesameHandler reconnectTask;
    private byte[] devicePassword;
    private int connectionState = 0;

    public SesameConnection(SesameData data) {
        synchronized (this) {
            updateData(data);
        }
        this.reconnectTask = new BtConnector.ConnectSesameHandler(this);
        // Registration is guarded so the instance subscribes only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public final void updateData(SesameData sesameData) {
        synchronized (this) {
            this.sesameData = sesameData;
            this.deviceId = this.sesameData.getDeviceId();
            // With no access id in the record, the stored user_id preference is parsed as hex
            // instead; otherwise the record's value is Base64-decoded with default flags.
            if (this.sesameData.getAccessId().isEmpty()) {
                if (AppState.Holder.instance == null) {
                    AppState.Holder.instance = new AppState.Holder();
                }
                // Preferences must be initialised before any record without an access id arrives,
                // or this throws.
                if (MemberPreference.preferences == null) {
                    throw new RuntimeException("MemberPreference not instantiated: Please call init() in the Application class onCreate, or set ApplicationContext");
                }
                this.accessId = HexUtils.parseHex(MemberPreference.preferences.getString("user_id", ""));
            } else {
                this.accessId = Base64.decode(this.sesameData.getAccessId(), 0);
            }
            // Kept as raw bytes; getDevicePassword decodes again from the current record rather
            // than returning this field.
            this.devicePassword = HexUtils.hexToBytes(this.sesameData.getDevicePassword());
            Logger.info("SesameV2", "setSesameData[+], deviceAddress: " + this.deviceId);
        }
    }

    public final void onGattReady() {
    }

    /**
     * Reports bit 0 of the state byte from the last accepted advertisement.
     */
    public final boolean isRegistered() {
        return this.advPairingFlag;
    }

    public final boolean isPaired() {
        return false;
    }

    public final boolean isBonded() {
        return false;
    }

    public final boolean isUpdating() {
        return false;
    }

    public final boolean isCalibrating() {
        return false;
    }

    @Override
    public final void applyScanResult(GatewayAdvertisement advertisement) {
        synchronized (this) {
            super.applyScanResult(advertisement);
            this.advAddress = advertisement.advertisedMac;
            this.connectionState = 1;
        }
    }

    public final void updateAdvertisement(GatewayAdvertisement gatewayAdvertisement) {
        synchronized (this) {
            byte flags = gatewayAdvertisement.state;
            byte[] address = gatewayAdvertisement.advertisedMac;
            // RSSI is stored before validation, so a rejected advertisement still updates it.
            this.advRssi = gatewayAdvertisement.rssi;
            // A state byte of -1 or an address that is not six bytes is rejected with an
            // exception, leaving the flags unchanged.
            if (flags == (byte) -1 || address == null || address.length != 6) {
                throw new IllegalArgumentException("Invalid deviceAdvData:" + gatewayAdvertisement.toString());
            }
            this.btInterface.reportValid = true;
            this.btInterface.timeMs = System.currentTimeMillis();
            synchronized (this) {
                // The byte is sign-extended before masking, which leaves the low eight bits
                // intact: state -123 (0x85) gives occupied true (bit 2), autoConnect true (bit 7)
                // and the pairing flag true (bit 0).
                this.btInterface.occupied = (flags & 4) > 0;
                this.btInterface.autoConnect = (flags & 128) > 0;
                this.advPairingFlag = (flags & 1) > 0;
            }
        }
    }

    public final void startGattOperation() {
    }

    @Override
    public final void resetConnectionState() {
        super.resetConnectionState();
        // Clearing the step and fail index and unregistering the handler stops a half-run
        // connection sequence from reacting to later events.
        BtConnector.ConnectSesameHandler connectSesameHandler = this.reconnectTask;
        connectSesameHandler.currentStep = null;
        connectSesameHandler.failIndex = -1;
        if (EventBus.getDefault().isRegistered(connectSesameHandler)) {
            EventBus.getDefault().unregister(connectSesameHandler);
        }
    }

    @Override
    public final boolean connectBt() {
        // Each attempt restarts the handler from a clean state and subscribes it before the first
        // step runs; steps must not be empty. The return value is always false, so the outcome is
        // not reported through it.
        BtConnector.ConnectSesameHandler connectSesameHandler = this.reconnectTask;
        connectSesameHandler.currentStep = null;
        connectSesameHandler.failIndex = -1;
        if (!EventBus.getDefault().isRegistered(connectSesameHandler)) {
            EventBus.getDefault().register(connectSesameHandler);
        }
        connectSesameHandler.executeStep(connectSesameHandler.steps.get(0));
        return false;
    }

    /**
     * This device type has no MQTT link.
     */
    @Override
    public final boolean connectMqtt() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public final void onMessageEvent(ProcedureEvent event) {
        String action;
        GattEvent gattEvent;
        // Event types 0x100..0x1FF are GATT events.
        if ((event.code >> 8 == 1 ? 1 : null) != null) {
            // For example, 257 >> 8 is 1, so the event is cast to GattEvent; 513 >> 8 is 2 and the
            // event is ignored.
            gattEvent = (GattEvent) event;
            // Events for other devices are dropped by comparing the address with deviceId.
            if (gattEvent.address.equals(this.deviceId)) {
                switch (event.code) {
                    case 257:
                        action = gattEvent.action;
                        synchronized (this) {
                            this.disconnectAction = action;
                        }
                        // The action is always recorded, but only an ACL disconnect tears the link
                        // down.
                        if (gattEvent.action.contentEquals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                            setBtState(2);
                            disconnectBt();
                        }
                        return;
                    case 260:
                        // Only a clean transition to disconnected (status 0) tears down;
                        // disconnects with an error status are ignored here.
                        if (gattEvent.newState == BluetoothProfile.STATE_DISCONNECTED && gattEvent.status == 0) {
                            setBtState(2);
                            disconnectBt();
                        }
                        return;
                    case 267:
                        // Characteristic changes without a payload are ignored before logging.
                        if (gattEvent.payload == null) {
                            return;
                        }
                        Logger.debug("SesameV2", "[" + gattEvent.address + "][" + gattEvent.characteristic.getUuid().toString() + "], EVT_GATT_CHARACTERISTIC_CHANGED[+].");
                        if (gattEvent.payload.uuid.equals(GattUuids.CHARACTERISTIC_UUID)) {
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public final byte[] getDevicePassword() {
        return HexUtils.hexToBytes(this.sesameData.getDevicePassword());
    }
}
