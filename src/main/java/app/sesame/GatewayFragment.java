/*
 * Shows one gateway and keeps the view in step with it. The gateway id comes from the fragment's
 * arguments. onStart subscribes to the event bus, asks the gateway to connect over Bluetooth and
 * draws the screen. While the fragment is started, every procedure event redraws it from stored
 * data. The name, the connection state and the list of linked Sesames are all read again on each
 * redraw. Taps open the settings, link, rename and firmware screens, or the unlink screen for the
 * tapped Sesame.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import co.elvotor.sesame.model.GatewayData;
import co.elvotor.sesame.model.SesameData;

/**
 * The selected gateway: its name and whether it has reached Wi-Fi and the MQTT broker, the
 * Sesames linked to it (a tap unlinks one), and the ways to its settings, renaming, firmware and
 * linking a Sesame.
 */
public class GatewayFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The caller passes this under the "deviceId" argument key; when there are no arguments it
     * stays null and refresh draws nothing.
     */
    public String gatewayId;
    private TextView nameView;
    private TextView statusView;
    /**
     * Runs parallel to the adapter's rows: entry i is the device id of the Sesame whose name is
     * shown at row i, and onItemClick depends on that.
     */
    private final List<String> linkedIds = new ArrayList<>();
    private ArrayAdapter<String> linkedAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The same "deviceId" key holds the gateway's id here.
            gatewayId = arguments.getString("deviceId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway, container, false);
        nameView = view.findViewById(R.id.gateway_name);
        statusView = view.findViewById(R.id.gateway_status);
        view.findViewById(R.id.gateway_settings_button).setOnClickListener(this);
        TextView renameButton = view.findViewById(R.id.gateway_rename_button);
        renameButton.setText(R.string.gateway_rename);
        renameButton.setOnClickListener(this);
        TextView firmwareButton = view.findViewById(R.id.gateway_firmware_button);
        firmwareButton.setText(R.string.title_activity_gateway_firmware);
        firmwareButton.setOnClickListener(this);
        ListView linkedList = view.findViewById(R.id.gateway_linked_list);
        // Starts empty; refresh fills it with the names of the linked Sesames.
        linkedAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        linkedList.setAdapter(linkedAdapter);
        linkedList.setOnItemClickListener(this);
        TextView linkButton = view.findViewById(R.id.gateway_link_button);
        linkButton.setText(R.string.title_link_sesame);
        linkButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check keeps a second onStart from registering this subscriber twice, which EventBus
        // rejects with an exception.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
        // the page connects the gateway in reach, as its settings and link screens do (renaming writes over that link)
        GatewayDevice gateway = GatewayManager.getInstance().getGateway(gatewayId);
        if (gateway != null) {
            // An id the manager doesn't know gives null, so no connection is tried; refresh still
            // runs and shows the gateway as offline.
            gateway.connectBt();
        }
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
    }

    /** Shows the name and the connection state: online (MQTT), on Wi-Fi only, or offline. */
    void refresh() {
        // nameView is only set in onCreateView, so an event that comes before the view exists is
        // ignored instead of touching missing views.
        if (gatewayId == null || nameView == null) {
            return;
        }
        GatewayData data = GatewayData.getGatewayData(gatewayId);
        if (data != null) {
            nameView.setText(data.getGatewayName());
        }
        // The manager is created lazily on first use.
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        GatewayDevice gateway = GatewayManager.instance.getGateway(gatewayId);
        int text;
        int color;
        // MQTT readiness takes precedence: a gateway with both mqttReady and apConnected true
        // shows online, one with only apConnected shows Wi-Fi, and an unknown gateway shows
        // offline.
        if (gateway != null && gateway.mqttReady) {
            text = R.string.gateway_status_online;
            color = R.color.gateway_status_online;
        } else if (gateway != null && gateway.apConnected) {
            text = R.string.gateway_status_wifi;
            color = R.color.gateway_status_wifi;
        } else {
            text = R.string.gateway_status_offline;
            color = R.color.gateway_status_offline;
        }
        statusView.setText(text);
        statusView.setTextColor(ColorUtil.getColor(getContext(), color));

        // Both lists are rebuilt in a single pass so a row's position keeps matching its id in
        // linkedIds.
        linkedIds.clear();
        List<String> names = new ArrayList<>();
        for (SesameData sesame : SesameData.getSesameDataListByGatewayId(gatewayId)) {
            linkedIds.add(sesame.getDeviceId());
            names.add(sesame.getDeviceName());
        }
        linkedAdapter.clear();
        linkedAdapter.addAll(names);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        // Every procedure event triggers a redraw, whatever its code or gateway, because refresh
        // re-reads everything from stored data.
        refresh();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.gateway_settings_button) {
            GatewaySettingsActivity.launchFromFragment(this, gatewayId);
        } else if (view.getId() == R.id.gateway_link_button) {
            GatewayLinkSesameActivity.start(this, gatewayId);
        } else if (view.getId() == R.id.gateway_rename_button) {
            GatewayChangeNameActivity.start(getActivity(), gatewayId);
        } else if (view.getId() == R.id.gateway_firmware_button) {
            // The firmware screen reads the id under the "gatewayId" extra key, not the "deviceId"
            // key this fragment receives.
            Intent intent = new Intent(getActivity(), GatewayFirmwareActivity.class);
            intent.putExtra("gatewayId", gatewayId);
            startActivity(intent);
        }
    }

    /** A linked Sesame opens the screen that unlinks it from this gateway. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes linkedIds directly, which holds because refresh adds the ids in the
        // same order as the names in the adapter.
        GatewayUnlinkActivity.start(this, gatewayId, linkedIds.get(position));
    }
}
