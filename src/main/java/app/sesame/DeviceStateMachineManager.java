package app.sesame;

import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * One DeviceStateMachine per lock, keyed by the lower-case device id. Screens hold a lock with
 * lock(), which keeps it connected, and give it back with release() or unlockAll().
 */
public final class DeviceStateMachineManager {
    public static DeviceStateMachineManager instance;

    public final HashMap<String, DeviceStateMachine> stateMachines = new HashMap<>();

    public static DeviceStateMachineManager getInstance() {
        if (instance == null) {
            instance = new DeviceStateMachineManager();
        }
        return instance;
    }

    /** Returns null when the lock has no machine yet. */
    public final DeviceStateMachine getStateMachine(String deviceId) {
        synchronized (stateMachines) {
            return stateMachines.get(deviceId.toLowerCase());
        }
    }

    /** Creates the machine for a newly registered lock, or returns the one it has. */
    public final DeviceStateMachine add(SesameDevice2 device) {
        synchronized (stateMachines) {
            DeviceStateMachine machine = stateMachines.get(device.deviceId.toLowerCase());
            if (machine == null) {
                machine = new DeviceStateMachine(device);
                stateMachines.put(device.deviceId.toLowerCase(), machine);
            }
            return machine;
        }
    }

    /** The registered lock's machine, created on first use; null for an unknown lock. */
    private DeviceStateMachine machineFor(String deviceId) {
        SesameDevice2 device = DeviceRegistry.getInstance().getDevice(deviceId);
        return device == null ? null : add(device);
    }

    private static void send(DeviceStateMachine machine, int what) {
        if (machine != null) {
            machine.handler.sendMessage(Message.obtain(machine.handler, what));
        }
    }

    /** A screen holds the lock: it stays connected until the hold is given back. */
    public final void lock(String deviceId) {
        DeviceStateMachine machine = machineFor(deviceId);
        if (machine != null) {
            synchronized (stateMachines) {
                machine.refCount++;
            }
            send(machine, 1);
        }
    }

    /** A screen gives back its hold; the last one gone ends the screen mode. */
    public final void release(String deviceId) {
        synchronized (stateMachines) {
            DeviceStateMachine machine = stateMachines.get(deviceId.toLowerCase());
            if (machine != null && machine.refCount > 0) {
                machine.refCount--;
                if (machine.refCount == 0) {
                    machine.state = 0;
                }
            }
        }
    }

    /** Every hold is given back. */
    public final void unlockAll() {
        synchronized (stateMachines) {
            for (Map.Entry<String, DeviceStateMachine> entry : stateMachines.entrySet()) {
                entry.getValue().refCount = 0;
                entry.getValue().state = 0;
            }
        }
    }

    /** A lock that a screen holds connects again (seen again, or its link dropped). */
    public final void reconnect(String deviceId) {
        DeviceStateMachine machine = getStateMachine(deviceId);
        if (machine != null && machine.refCount > 0) {
            send(machine, 1);
        }
    }

    public final void connect(String deviceId) {
        send(machineFor(deviceId), 1);
    }

    /** The lock leaves the machine: no screen keeps it connected, while its link stays for the caller's use. */
    public final void disconnect(String deviceId) {
        synchronized (stateMachines) {
            DeviceStateMachine machine = stateMachines.get(deviceId.toLowerCase());
            if (machine != null) {
                machine.refCount = 0;
            }
        }
    }

    /** True when the lock's Bluetooth link is down (state 2) and MQTT is neither ready nor connecting through its gateway. */
    public final boolean isDisconnected(String deviceId) {
        DeviceStateMachine machine = getStateMachine(deviceId);
        return machine != null && machine.device.getBtState() == 2 && !machine.device.isMqttReady()
                && !machine.device.isMqttConnecting();
    }

    /** Every machine stops, disconnects its lock and is dropped (logout). */
    public final void removeAll() {
        synchronized (stateMachines) {
            for (Map.Entry<String, DeviceStateMachine> entry : stateMachines.entrySet()) {
                entry.getValue().stop();
                entry.getValue().release();
            }
            stateMachines.clear();
        }
    }

    /** MQTT came up: every held lock that can use its gateway connects over it. */
    public final void onMqttConnected() {
        synchronized (stateMachines) {
            for (Map.Entry<String, DeviceStateMachine> entry : stateMachines.entrySet()) {
                DeviceStateMachine machine = entry.getValue();
                if (machine.refCount > 0 && machine.device.isMqttAvailable()) {
                    send(machine, 1);
                }
            }
        }
    }

    /** The app came to the foreground: every held lock connects again. */
    public final void notifyStateChanged() {
        synchronized (stateMachines) {
            for (Map.Entry<String, DeviceStateMachine> entry : stateMachines.entrySet()) {
                if (entry.getValue().refCount > 0) {
                    send(entry.getValue(), 1);
                }
            }
        }
    }
}
