package app.sesame;

import co.elvotor.sesame.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.elvotor.sesame.model.SesameData;

/**
 * Adding a Sesame: the nearby locks that this account holds no key for; picking one and naming it
 * registers it with this account as owner.
 */
public class AddDeviceFragment extends Fragment implements AdapterView.OnItemClickListener, Runnable {
    private final List<String> deviceIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final Handler handler = new Handler();
    private View emptyView;
    private ContentView loadingView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);
        ListView listView = view.findViewById(R.id.add_device_list);
        emptyView = view.findViewById(R.id.add_device_empty);
        ((TextView) emptyView).setText(R.string.add_device_searching);
        loadingView = view.findViewById(R.id.add_device_loading);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        run();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Refreshes the list from the locks the scan has found, every two seconds. */
    @Override
    public void run() {
        deviceIds.clear();
        List<String> labels = new ArrayList<>();
        DeviceRegistry registry = DeviceRegistry.getInstance();
        synchronized (registry.devices) {
            for (Map.Entry<String, SesameDataHolder> entry : registry.devices.entrySet()) {
                SesameData data = entry.getValue().getSesameData();
                if (data != null && data.getPermission() == SesameData.PERMISSION_NONE) {
                    deviceIds.add(entry.getKey());
                    String name = data.getDeviceName();
                    labels.add(name == null || name.isEmpty() ? entry.getKey() : name);
                }
            }
        }
        adapter.clear();
        adapter.addAll(labels);
        emptyView.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
        handler.postDelayed(this, 2000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String deviceId = deviceIds.get(position);
        final EditText nameField = new EditText(getContext());
        nameField.setText(adapter.getItem(position));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.add_device)
                .setView(nameField)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SesameDevice2 device = DeviceRegistry.getInstance().getDevice(deviceId);
                        if (SesameManager.bindNewSesame(device, nameField.getText().toString())) {
                            loadingView.post(loadingView.showRunnable);
                        } else {
                            DialogFactory.showOfflineDialog(getContext(), null);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /** 1310 and 1311 end a registration; the application shows its outcome. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code == 1310 || event.code == 1311) {
            loadingView.post(loadingView.hideRunnable);
        }
    }
}
