/*
 * Set button of AngleLockFragment: it shows a progress message on the content view and sends the
 * fragment's current angle as the lock angle for its device.
 */
package app.sesame;

import android.view.View;

final class AngleLockSetListener implements View.OnClickListener
{
    private AngleLockFragment fragment;
    
    AngleLockSetListener(final AngleLockFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View view) {
        final AngleLockFragment fragment = this.fragment;
        final String string = this.fragment.getString(2131690148);
        if (fragment.knobView != null) {
            fragment.knobView.setMessage(string);
            fragment.knobView.post(fragment.knobView.showRunnable);
        }
        if (SesameManager.instance == null) {
            SesameManager.instance = new SesameManager();
        }
        // Sends the angle that last came from the device, or 0 if none has been read.
        SesameManager.setSesameLockAngle(this.fragment.deviceId, this.fragment.angle);
    }
}
