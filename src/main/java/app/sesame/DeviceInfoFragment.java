/*
 * Shows the name of one device, looked up from the "deviceId" fragment argument, and reacts to
 * that device's events while started. onCreate resolves the device once from DeviceRegistry, and
 * onCreateView sets the name text and makes the whole content view a back button. onStart and
 * onStop bracket EventBus registration, so events arrive only while the fragment is started. A
 * disconnect of the current device opens one alert whose dismissal goes to the landing screen.
 * When no device is found, device stays null and every handler skips device-specific work.
 */
package app.sesame;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class DeviceInfoFragment extends Fragment implements LayoutProvider {
    SesameDevice2 device;
    public String deviceId;
    private AlertDialog confirmDialog;
    private TextView deviceNameView;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = this.getArguments();
        // Without arguments, or with a null or empty deviceId, device stays null; the registry and
        // manager singletons are created lazily before use.
        if (arguments == null) {
            return;
        }

        this.deviceId = arguments.getString("deviceId");
        if (this.deviceId != null && !this.deviceId.isEmpty()) {
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            String id = this.deviceId;
            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }
            this.device = (SesameDevice2) DeviceRegistry.instance.getDevice(id);
            return;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(2131427433, viewGroup, false);
        deviceNameView = (TextView) view.findViewById(2131296565);
        // The text is set only when the layout holds the view and a device was found.
        if (deviceNameView != null && device != null) {
            String deviceName = device.getSesameData().getDeviceName();
            deviceNameView.setText(this.getString(2131689976, deviceName));
        }
        RelativeLayout content = (RelativeLayout) view.findViewById(2131296562);
        content.setOnClickListener(new DeviceInfoBackListener(this));
        return view;
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }

    @Override
    public final void onStart() {
        super.onStart();
        // The isRegistered checks keep registration and unregistration paired across repeated
        // start and stop cycles.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Checked on every start, not only the first, so connectBt can run again each time the
        // fragment restarts while getBtState returns 2.
        if (this.device != null && this.device.getBtState() == 2) {
            this.device.connectBt();
        }

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public final void onMessageEvent(Procedure.ProcedureEvent event) {
        if (this.device == null) {
            return;
        }
        switch(event.code) {
            // A connect result leaves the fragment unchanged whether or not it names this device.
            case 1281:
                if (((ConnectResultEvent) event).deviceId.equals(this.device.deviceId)) {
                    return;
                }
                break;
            case 1543:
                // The confirmDialog check allows one alert per fragment, since nothing here resets
                // the field after it is shown.
                if (((DisconnectEvent) event).deviceId.equals(this.device.deviceId) && this.confirmDialog == null) {
                    if (SesameManager.instance == null) {
                        SesameManager.instance = new SesameManager();
                    }

                    DeviceState sesameState = SesameManager.instance.sesame;
                    // The disconnect is ignored unless SesameManager's current sesame is this same
                    // device.
                    if (this.device == null || sesameState == null || !sesameState.deviceId.equals(this.device.deviceId)) {
                        return;
                    }
                    Context context = this.getContext();
                    this.confirmDialog = DialogFactory.showAlert(context, context.getString(2131690050), context.getString(2131690139), context.getString(2131690049), null, new DeviceInfoDismissListener(this));
                }
                break;
            default:
                break;
        }

    }
}
