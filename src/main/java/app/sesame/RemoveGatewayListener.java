/*
 * Handles the confirm button of the remove-gateway dialog. With a network connection, it shows a
 * progress overlay and submits a request for the gateway to CommandDispatcher; without one, it
 * shows a no-network dialog instead.
 */
package app.sesame;

import android.content.DialogInterface;

import co.elvotor.sesame.R;

final class RemoveGatewayListener implements DialogInterface.OnClickListener {
    private GatewaySettingsActivity activity;

    RemoveGatewayListener(GatewaySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean hasConnection = NetUtilities.isNetworkAvailable(this.activity);
        if (hasConnection) {
            // Passing false skips the 10-second fallback, so this overlay stays up until something
            // posts hideRunnable.
            activity.showProgress(activity.getString(R.string.remove_gateway_wait), false);
            if (GatewayManager.instance == null) {
                GatewayManager.instance = new GatewayManager();
            }
            GatewayManager manager = GatewayManager.instance;
            String gatewayId = activity.gatewayId;
            GatewayDevice gateway = manager.getGateway(gatewayId);
            Logger.info("GatewayManager", "removeGateway[+], gatewayId:" + gatewayId);
            // An unknown gateway id is only logged; nothing is submitted and the overlay stays up.
            if (gateway != null) {
                Logger.info("GatewayManager", "removeGateway[+], gatewayId: " + gatewayId
                        + ", bt state: " + StateLabels.stateName(gateway.getBtState()));
                // Hand command 12 for this gateway to the dispatcher
                synchronized (gateway) {
                    RequestPayload action = new RequestPayload(12);
                    action.attributes = gateway;
                    // The dispatcher is created lazily on first use, the same way as
                    // GatewayManager.instance.
                    if (CommandDispatcher.instance == null) {
                        CommandDispatcher.instance = new CommandDispatcher();
                    }
                    CommandDispatcher.instance.submitProcedure(action);
                }
            }
        } else {
            DialogFactory.showDialog(this.activity,
                    activity.getString(R.string.error_something_wrong),
                    activity.getString(R.string.no_network_title),
                    activity.getString(R.string.positive_btn_done),
                    null,
                    null);
        }
    }
}
