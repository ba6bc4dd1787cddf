package app.sesame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Keeps one lock connected while screens hold it. Messages to the handler: 1 connects the lock
 * (Bluetooth, and MQTT where its gateway allows), 32 tells the screens that the lock's state
 * changed.
 */
public final class DeviceStateMachine implements Handler.Callback {
    public final SesameDevice2 device;
    public final Handler handler;

    /** Mode the current screen set on the machine; 0 when no screen holds it. */
    public int state;

    /** Number of holds taken through DeviceStateMachineManager.lock. */
    public int refCount;

    /** Upper and lower thresholds a screen sets for the machine. */
    public float windowHigh;
    public float windowLow;

    public DeviceStateMachine(SesameDevice2 device) {
        this.device = device;
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (device.getBtState() < 4 && !device.isMqttReady()) {
                    device.connectBt();
                    if (device.isMqttAvailable()) {
                        if (device.mqttInterface.state == 0) {
                            // the lock's info through its gateway first: SesameDevice2 connects when it comes
                            device.fetchMqttAdvertisement();
                        } else {
                            device.connectMqtt();
                        }
                    }
                }
                return true;
            case 32:
                device.notifyStateChanged();
                return true;
        }
        return false;
    }

    /** Drops every message not yet handled. */
    public final void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Gives up every hold and disconnects the lock. */
    public final void release() {
        refCount = 0;
        state = 0;
        device.disconnectBt();
    }

    /** Back to the state of a new machine: no hold, no mode, nothing pending. */
    public final void reset() {
        stop();
        refCount = 0;
        state = 0;
    }
}
