/*
 * Lets the user set the lock position of one device. onCreate resolves the device from
 * DeviceRegistry by the deviceId argument, onCreateView builds the instructions, buttons and knob,
 * and onStart asks for the current position. Between onStart and onStop the fragment receives
 * EventBus procedure events, which rotate the knob or react to a disconnect or a completed
 * command. The angle field holds the last position read from the device, and it is what
 * AngleLockSetListener sends. The SesameManager and DeviceRegistry singletons are created on first
 * use wherever they are needed.
 */
package app.sesame;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public final class AngleLockFragment extends Fragment
{
    /**
     * Null when the id had no entry in DeviceRegistry during onCreate; event handling then returns
     * early.
     */
    SesameDevice2 knobState;
    /**
     * Degrees from getNormalizedDegrees(); it stays 0 until updateKnobAngleByIlockValue runs.
     */
    double angle;
    private KnobView angleView;
    /**
     * Created on the first disconnect event only, so later events do not stack dialogs.
     */
    private AlertDialog dialog;
    ContentView knobView;
    String deviceId;
    
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(2131427438, viewGroup, false);
        this.knobView = (ContentView)inflate.findViewById(2131296561);
        final TextView textView = (TextView)inflate.findViewById(2131296716);
        // Segments are split on backticks: even indexes stay plain and odd indexes are
        // highlighted. For "Turn `the knob` fully" the split gives three parts, and only "the
        // knob" becomes bold and coloured.
        final String[] split = this.getString(2131690146).split("`");
        final SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < split.length; ++i) {
            if (i % 2 == 0) {
                text.append(split[i]);
            }
            else {
                final String s = split[i];
                text.append(s);
                // Each span covers only the segment just appended. Flag 33 is
                // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at the edges does not take
                // the style.
                text.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getContext().getAssets(), "fonts/OpenSans-Bold.otf")), text.length() - s.length(), text.length(), 33);
                text.setSpan(new ForegroundColorSpan(ColorUtil.getColor(this.getContext(), 2131099725)), text.length() - s.length(), text.length(), 33);
            }
        }
        textView.setText(text, TextView.BufferType.SPANNABLE);
        final Button button = (Button)inflate.findViewById(2131296713);
        int visibility;
        // 0 is VISIBLE and 8 is GONE, so the back button appears only inside a GatewayHost
        // activity.
        if (this.getActivity() instanceof GatewayHost) {
            visibility = 0;
        }
        else {
            visibility = 8;
        }
        button.setVisibility(visibility);
        button.setOnClickListener(new AngleLockBackListener(this));
        ((Button)inflate.findViewById(2131296715)).setOnClickListener(new AngleLockSetListener(this));
        (this.angleView = (KnobView)inflate.findViewById(2131296714)).setVisibility(4);
        // This call must follow the angleView assignment above, because updateKnob dereferences
        // it.
        this.updateKnob();
        return inflate;
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (DeviceStateMachineManager.instance == null) {
            DeviceStateMachineManager.instance = new DeviceStateMachineManager();
        }
        DeviceStateMachineManager.instance.disconnect(this.deviceId);
        if (this.knobState != null && this.knobState.isAnyReady()) {
            // The position is requested only when isAnyReady() holds; a later 1538 event for this
            // device refreshes the knob.
            this.knobState.sendCommand(SesameCommand.CMD_READ_ILOCK_VALUE.code, null, 0, 0);
        }
        this.updateKnob();
        // Also applies any position already held in knobState, without waiting for an event.
        this.updateKnobAngleByIlockValue();
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        // Once unregistered, events that arrive while the fragment is stopped are not delivered to
        // it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(final Procedure.ProcedureEvent event) {
        if (this.knobState == null) {
            return;
        }
        switch (event.code) {
            case 1543: {
                // knobState is checked before the switch, so events that arrive without it are
                // ignored.
                if (!((DisconnectEvent)event).deviceId.equals(this.knobState.deviceId)) {
                    break;
                }
                if (this.knobView != null) {
                    // Hides the progress overlay that AngleLockSetListener shows.
                    this.knobView.post(this.knobView.hideRunnable);
                }
                if (this.dialog == null) {
                    final Context context = this.getContext();
                    // Dismissing the dialog closes this screen and returns to landing through
                    // AngleLockDismissListener.
                    this.dialog = DialogFactory.create(context, context.getString(2131690050), context.getString(2131690139), context.getString(2131690049), null, new AngleLockDismissListener(this));
                    break;
                }
                break;
            }
            // A successful CMD_SET_LOCK (273) result for this device opens the detail screen.
            case 270: {
                final GattEvent gattEvent = (GattEvent)event;
                if (gattEvent.address != null && gattEvent.address.equals(this.knobState.deviceId) && gattEvent.commandCode == 273 && gattEvent.success) {
                    if (this.knobView != null) {
                        this.knobView.post(this.knobView.hideRunnable);
                    }
                    DeviceDetailActivity.start(this.getActivity(), this.deviceId);
                    break;
                }
                break;
            }
            case 1538: {
                Logger.d("SetAngleLockFrag", "onMessageEvent[+], event:" + "EVT_SESAME_UPDATE_SESAME_ANGLE");
                if (!((DisconnectEvent)event).deviceId.equals(this.knobState.deviceId)) {
                    break;
                }
                // Events that arrive while the device is not ready are ignored, and the knob keeps
                // its last angle.
                if (this.knobState.isAnyReady()) {
                    this.updateKnobAngleByIlockValue();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Copies the device's normalized degrees into angle, rotates the knob to it and makes the knob
     * visible. It does nothing until knobState is known, or once the fragment is detached.
     */
    private void updateKnobAngleByIlockValue() {
        if (this.knobState != null && this.isAdded()) {
            Logger.d("SetAngleLockFrag", "updateKnobAngleByIlockValue[+]" + ",  currentRelativeAngle=" + this.knobState.getLockPositionDegrees() + " currentRelativeAngleRaw=" + this.knobState.getLockPosition() + " alterRelativeAngle=" + this.knobState.getNormalizedDegrees() + " alterRelativeAngleRaw=" + this.knobState.getNormalizedAngle());
            this.angle = this.knobState.getNormalizedDegrees();
            this.angleView.rotateTo(this.angle);
            this.angleView.setVisibility(0);
        }
    }
    
    /**
     * Looks the device up again in DeviceRegistry instead of using knobState, then configures the
     * knob track and its starting angle.
     */
    private void updateKnob() {
        if (!this.isAdded()) {
            return;
        }
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        final String id = this.deviceId;
        if (DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }
        final SesameDevice2 sesame = (SesameDevice2)DeviceRegistry.instance.getDevice(id);
        // Without a device the track is left unconfigured.
        if (sesame == null) {
            Logger.e("SetAngleLockFrag", "updateKnob: sesame device should be set before this!");
            return;
        }
        Logger.d("SetAngleLockFrag", "updateKnob[+] AbsoluteAngleOfLockState=" + sesame.getBatteryLevel() + " RelativeAngleOfUnlockState=" + sesame.getAngleChanged() + " AngleRawOfLockState=" + sesame.getStatusFlags() + " AngleRawOfUnlockState=" + sesame.getStatusValue());
        this.angleView.setupTrack(sesame.getBatteryLevel(), sesame.getAngleChanged());
        this.angleView.scheduleAngle(sesame.getNormalizedDegrees(), true);
        final KnobView angleView = this.angleView;
        // trackReady is set only after the track and the angle have been configured.
        angleView.trackReady = true;
        angleView.trackView.setVisibility(0);
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Bundle arguments = this.getArguments();
        if (arguments == null) {
            return;
        }
        this.deviceId = arguments.getString("deviceId");
        // A null or empty id closes the host activity instead of leaving knobState unset.
        if (this.deviceId != null && !this.deviceId.isEmpty()) {
            if (SesameManager.instance == null) {
                SesameManager.instance = new SesameManager();
            }
            final String id = this.deviceId;
            if (DeviceRegistry.instance == null) {
                DeviceRegistry.instance = new DeviceRegistry();
            }
            // May be null when the registry has no entry, in which case the fragment ignores
            // events.
            this.knobState = (SesameDevice2)DeviceRegistry.instance.getDevice(id);
            return;
        }
        this.getActivity().finish();
    }
}
