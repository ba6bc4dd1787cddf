package app.sesame;

import co.elvotor.sesame.R;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.Map;

import co.elvotor.sesame.model.SesameData;

/**
 * Adding a Sesame: the nearby locks that this account holds no key for; picking one and naming it
 * registers it with this account as owner.
 */
public class AddDeviceFragment extends NearbyPickFragment {
    private ContentView loadingView;
    /** The lock being connected to be registered, and the name it gets. */
    private String pendingId;
    private String pendingName;

    public AddDeviceFragment() {
        super(R.layout.fragment_add_device, R.id.add_device_list, R.id.add_device_empty, R.string.add_device_searching, R.string.add_device);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadingView = view.findViewById(R.id.add_device_loading);
        return view;
    }

    @Override
    protected void collect(List<String> ids, List<String> labels) {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        synchronized (registry.devices) {
            for (Map.Entry<String, SesameDataHolder> entry : registry.devices.entrySet()) {
                SesameData data = entry.getValue().getSesameData();
                if (data != null && data.getPermission() == SesameData.PERMISSION_NONE) {
                    ids.add(entry.getKey());
                    String name = data.getDeviceName();
                    labels.add(name == null || name.isEmpty() ? entry.getKey() : name);
                }
            }
        }
    }

    @Override
    protected boolean bind(String deviceId, String name) {
        // The new lock is connected first; its registration runs on that link (1281 below).
        SesameDevice2 device = DeviceRegistry.getInstance().getDevice(deviceId);
        if (device == null || !device.connectNewBt()) {
            return false;
        }
        pendingId = deviceId;
        pendingName = name;
        loadingView.post(loadingView.showRunnable);
        return true;
    }

    /** 1281 ends the new lock's connect; 1283 ends a registration, whose outcome the application shows. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code == 1281 && pendingId != null && pendingId.equals(((ConnectResultEvent) event).deviceId)) {
            String name = pendingName;
            pendingId = null;
            if (((ConnectResultEvent) event).success && SesameManager.bindNewSesame(DeviceRegistry.getInstance().getDevice(((ConnectResultEvent) event).deviceId), name)) {
                return;
            }
            DialogFactory.showOfflineDialog(getContext(), null);
            loadingView.post(loadingView.hideRunnable);
        }
        if (event.code == 1283) {
            loadingView.post(loadingView.hideRunnable);
        }
    }
}
