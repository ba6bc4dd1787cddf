package app.sesame;

import co.elvotor.sesame.R;
import android.view.View;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.Map;

/**
 * Adding a gateway: the nearby gateways that nobody owns yet; picking one and naming it binds it
 * to this account.
 */
public class EmptyFragment extends NearbyPickFragment {
    /** The gateway being connected to be registered, and the name it gets. */
    private String pendingId;
    private String pendingName;

    public EmptyFragment() {
        super(R.layout.fragment_add_gateway, R.id.add_gateway_list, R.id.add_gateway_empty, R.string.add_gateway_searching, R.string.add_gateway);
    }

    @Override
    protected void collect(List<String> ids, List<String> labels) {
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        synchronized (GatewayManager.instance.gateways) {
            for (Map.Entry<String, GatewayDevice> entry : GatewayManager.instance.gateways.entrySet()) {
                if (!entry.getValue().isOwned()) {
                    ids.add(entry.getKey());
                    String name = entry.getValue().asciiName;
                    labels.add(name == null || name.isEmpty() ? entry.getKey() : name);
                }
            }
        }
    }

    @Override
    protected boolean bind(String gatewayId, String name) {
        // The new gateway is connected first; its registration runs on that link (1291 below).
        GatewayDevice gateway = GatewayManager.instance.getGateway(gatewayId);
        if (gateway == null || !gateway.connectNewBt()) {
            return false;
        }
        pendingId = gatewayId;
        pendingName = name;
        emptyView.setVisibility(View.GONE);
        return true;
    }

    /** 1292 ends a bind: a failure is shown; on success the drawer lists the new gateway. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code == 1291 && pendingId != null && pendingId.equals(((ConnectResultEvent) event).deviceId)) {
            pendingId = null;
            if (!((ConnectResultEvent) event).success || !GatewayManager.instance.bindNewSesame(((ConnectResultEvent) event).deviceId, pendingName)) {
                DialogFactory.showOfflineDialog(getContext(), null);
            }
            return;
        }
        if (event.code == 1292 && event instanceof ConnectResultEvent && !((ConnectResultEvent) event).success) {
            ConnectResultEvent result = (ConnectResultEvent) event;
            DialogFactory.showError(getContext(), getString(R.string.add_gateway), result.errorCode,
                    result.errorMessage, "");
        }
    }
}
