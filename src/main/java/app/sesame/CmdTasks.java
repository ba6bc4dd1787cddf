/*
 * Nested types for a lock's command events. GattPayload and ExtraPayload copy the bytes they are
 * given, and ExStatus holds a status advertisement. MqttConnectHandler runs a two-step read over
 * MQTT: startFromStep registers it on EventBus and submits the status read through CmdEngine,
 * onUpdate moves on to the value read and then to success, and onMessageEvent ends the run on a
 * failed read. Success and failure both clear currentStep and failIndex, unregister from EventBus,
 * set the device's MQTT state and post a ConnectResultEvent with code 1281. currentStep is null
 * whenever no run is going.
 */
package app.sesame;

import android.bluetooth.BluetoothGattCharacteristic;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Values carried by the command tasks' events.
 */
public final class CmdTasks {

    /**
     * A characteristic's UUID and the value it had when the event was made.
     */
    public static final class GattPayload {
        public UUID uuid;
        public byte[] value;

        /**
         * The value is cloned, so later changes to the characteristic don't reach the payload.
         * With a null characteristic, uuid and value both stay null.
         */
        public static GattPayload fromCharacteristic(BluetoothGattCharacteristic characteristic) {
            GattPayload payload = new GattPayload();
            if (characteristic != null) {
                payload.uuid = characteristic.getUuid();
                byte[] value = characteristic.getValue();
                payload.value = value == null ? null : value.clone();
            }
            return payload;
        }
    }

    /**
     * A lock's status advertisement: its flags byte (-1 when absent), the six address bytes and
     * the signal strength.
     */
    public static final class ExStatus {
        public int flags = -1;
        public byte[] bytes;
        public int rssi;

        @Override
        public String toString() {
            // Null bytes print as "null" rather than going to HexUtils.
            return "flags=" + flags + ", bytes=" + (bytes == null ? "null" : HexUtils.toHex(bytes))
                    + ", rssi=" + rssi;
        }
    }

    /**
     * The lock's data record (characteristic 32, command 516), kept as read.
     */
    public static final class ExtraPayload {
        private byte[] bytes;

        /**
         * Null when there is no data.
         */
        public static ExtraPayload parse(byte[] data) {
            if (data == null) {
                return null;
            }
            ExtraPayload payload = new ExtraPayload();
            // Cloned so the caller's array can change without changing the record.
            payload.bytes = data.clone();
            return payload;
        }

        @Override
        public String toString() {
            return HexUtils.toHex(bytes);
        }
    }

    /**
     * Connects a lock through its gateway: reads the lock's status, then its value, over MQTT.
     * SesameDevice2 hands each secure read result to onUpdate; a read that comes back failed
     * ends the connect. The value given to startFromStep says what to do once connected: 0
     * locks, 1 unlocks, any other value nothing.
     */
    public static final class MqttConnectHandler {
        /**
         * onUpdate moves along this list by position. A new step needs its own command in
         * executeStep and its own characteristic test in onUpdate.
         */
        private static final List<String> steps = Arrays.asList(
                "STEP_MQTT_READ_ILOCK_STATUS",
                "STEP_MQTT_READ_ILOCK_VALUE");

        private final SesameDevice2 sesame;

        /**
         * Null means no connect is running, and both event methods return at once.
         */
        public String currentStep;

        /**
         * Holds the action given to startFromStep until the run ends, then -1.
         */
        public int failIndex = -1;

        /**
         * The error code reported by onConnectFail; each step sets it to 1297.
         */
        private int resultCode;

        public MqttConnectHandler(SesameDevice2 sesame) {
            this.sesame = sesame;
        }

        /**
         * Every run starts with the status read whatever step is. The value is only acted on in
         * onConnectSuccess. The isRegistered check keeps a repeated start from registering twice,
         * which EventBus rejects.
         */
        public void startFromStep(int step) {
            this.currentStep = null;
            this.failIndex = step;
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            executeStep(steps.get(0));
        }

        private void executeStep(String step) {
            synchronized (this.sesame) {
                // When the device is not reconnectable, nothing is sent and currentStep keeps its
                // earlier value.
                if (!this.sesame.reconnectable) {
                    return;
                }
                this.resultCode = 1297;
                this.currentStep = step;
                // Any step name other than the status step maps to the value read.
                SesameCommand command = step.equals("STEP_MQTT_READ_ILOCK_STATUS")
                        ? SesameCommand.CMD_READ_ILOCK_STATUS : SesameCommand.CMD_READ_ILOCK_VALUE;
                if (CmdEngine.instance == null) {
                    CmdEngine.instance = new CmdEngine();
                }
                CmdEngine.instance.submitCommand(new SesameMqttCommand(this.sesame, command));
            }
        }

        /**
         * A secure read or notification from the lock: characteristic 27 ends the status step,
         * 24 the value step.
         */
        public void onUpdate(ProtocolMessage event) {
            Procedure.Decoder data = event.decoder;
            if (this.currentStep == null || data == null) {
                return;
            }
            if ((this.currentStep.equals("STEP_MQTT_READ_ILOCK_STATUS") && data.characteristic == 27)
                    || (this.currentStep.equals("STEP_MQTT_READ_ILOCK_VALUE") && data.characteristic == 24)) {
                // Example: after the status step (index 0), next is 1, which is less than 2, so
                // the value read runs. After the value step, next is 2, which equals the size, so
                // the run succeeds.
                int next = steps.indexOf(this.currentStep) + 1;
                if (next < steps.size()) {
                    executeStep(steps.get(next));
                } else {
                    onConnectSuccess();
                }
            }
        }

        /**
         * The end of one of this lock's MQTT commands (1040): a failed read of the running step
         * ends the connect.
         */
        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onMessageEvent(ProtocolMessage event) {
            // Only non-secure 1040 events are handled, and only while a step runs and when the
            // description matches this lock's deviceId.
            if (event.code != 1040 || event.secure || this.currentStep == null
                    || !this.sesame.deviceId.equals(event.description)) {
                return;
            }
            int readCode = this.currentStep.equals("STEP_MQTT_READ_ILOCK_STATUS")
                    ? SesameCommand.CMD_READ_ILOCK_STATUS.code : SesameCommand.CMD_READ_ILOCK_VALUE.code;
            // The port must match the current step's read command; a failure of any other command
            // leaves the run going.
            if (event.port == readCode) {
                onConnectFail();
            }
        }

        private void onConnectSuccess() {
            int step;
            synchronized (this.sesame) {
                // failIndex is read under the lock before it is reset, so the chosen action
                // survives the reset.
                step = this.failIndex;
                this.currentStep = null;
                this.failIndex = -1;
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                Logger.info("MqttConnectHandler", "onSuccess[+], sesame: " + this.sesame.deviceId);
                this.sesame.setMqttState(6);
                // 0 locks unless already locked. 1 unlocks with a notification if locked,
                // otherwise only calls notifyAutoUnlock. -1 and every other value do nothing.
                switch (step) {
                    case 0:
                        if (!this.sesame.isLocked()) {
                            this.sesame.sendGattWriteCommand(SesameCommand2.CMD_LOCK, null, 2, 1, true);
                        }
                        break;
                    case 1:
                        if (SesameManager.instance == null) {
                            SesameManager.instance = new SesameManager();
                        }
                        if (this.sesame.isLocked()) {
                            SesameManager.instance.showOpenSesameNotification(this.sesame.getSesameData());
                            this.sesame.sendGattWriteCommand(SesameCommand2.CMD_UNLOCK, null, 4, 2, true);
                        } else {
                            SesameManager.instance.notifyAutoUnlock(this.sesame.getSesameData());
                        }
                        break;
                }
            }
            // Posted after the lock on sesame is released.
            ConnectResultEvent result = new ConnectResultEvent(1281);
            result.deviceId = this.sesame.deviceId;
            result.deviceName = this.sesame.getSesameData().getDeviceName();
            result.success = true;
            EventBus.getDefault().post(result);
        }

        public void onConnectFail() {
            // Taken before currentStep is cleared; if no step is running, indexOf returns -1.
            int step = steps.indexOf(this.currentStep);
            this.currentStep = null;
            this.failIndex = -1;
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            Logger.debug("MqttConnectHandler", "onFail[+], sesame: " + this.sesame.deviceId + ", step: " + step);
            synchronized (this.sesame) {
                this.sesame.setMqttState(2);
            }
            ConnectResultEvent result = new ConnectResultEvent(1281);
            result.deviceId = this.sesame.deviceId;
            result.success = false;
            result.step = step;
            result.errorCode = this.resultCode;
            EventBus.getDefault().post(result);
        }
    }
}
