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

/**
 * Adding a gateway: the nearby gateways that nobody owns yet; picking one and naming it binds it
 * to this account.
 */
public class EmptyFragment extends Fragment implements AdapterView.OnItemClickListener, Runnable {
    private final List<String> gatewayIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final Handler handler = new Handler();
    private View emptyView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_gateway, container, false);
        ListView listView = view.findViewById(R.id.add_gateway_list);
        emptyView = view.findViewById(R.id.add_gateway_empty);
        ((TextView) emptyView).setText(R.string.add_gateway_searching);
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

    /** Refreshes the list from the gateways the scan has found, every two seconds. */
    @Override
    public void run() {
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        gatewayIds.clear();
        List<String> labels = new ArrayList<>();
        synchronized (GatewayManager.instance.gateways) {
            for (Map.Entry<String, GatewayDevice> entry : GatewayManager.instance.gateways.entrySet()) {
                if (!entry.getValue().isOwned()) {
                    gatewayIds.add(entry.getKey());
                    String name = entry.getValue().asciiName;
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
        final String gatewayId = gatewayIds.get(position);
        final EditText nameField = new EditText(getContext());
        nameField.setText(adapter.getItem(position));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.add_gateway)
                .setView(nameField)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (GatewayManager.instance.bindNewSesame(gatewayId, nameField.getText().toString())) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            DialogFactory.showOfflineDialog(getContext(), null);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /** 1292 ends a bind: a failure is shown; on success the drawer lists the new gateway. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code == 1292 && event instanceof ConnectResultEvent && !((ConnectResultEvent) event).success) {
            ConnectResultEvent result = (ConnectResultEvent) event;
            DialogFactory.showError(getContext(), getString(R.string.add_gateway), result.errorCode,
                    result.errorMessage, "");
        }
    }
}
