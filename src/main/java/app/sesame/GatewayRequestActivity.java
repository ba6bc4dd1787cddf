package app.sesame;

import co.elvotor.sesame.R;
import android.content.DialogInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A gateway screen that sends one request when it opens and shows the outcome that the request's
 * result event brings.
 */
public abstract class GatewayRequestActivity extends BaseActivity {
    private final int titleId;
    private final int resultCode;
    private ContentView progressView;

    protected GatewayRequestActivity(int titleId, int resultCode) {
        this.titleId = titleId;
        this.resultCode = resultCode;
    }

    /** Sends the request; false when the gateway can't be reached. */
    protected abstract boolean send(GatewayManager gateways);

    /** Tells of the success. */
    protected abstract void onDone();

    /** Sends the request, with the progress shown until its result comes. */
    protected void sendRequest(ContentView progressView) {
        this.progressView = progressView;
        EventBus.getDefault().register(this);
        if (GatewayManager.instance == null) {
            GatewayManager.instance = new GatewayManager();
        }
        if (send(GatewayManager.instance)) {
            progressView.post(progressView.showRunnable);
        } else {
            DialogFactory.show(this, getString(titleId), getString(R.string.msg_gateway_not_connected),
                    getString(R.string.button_ok), null, new FinishListener());
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Procedure.ProcedureEvent event) {
        if (event.code != resultCode) {
            return;
        }
        progressView.post(progressView.hideRunnable);
        ConnectResultEvent result = (ConnectResultEvent) event;
        if (result.success) {
            onDone();
        } else {
            DialogFactory.showError(this, getString(titleId), result.errorCode, result.errorMessage, "");
        }
    }

    protected final class FinishListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    }
}
