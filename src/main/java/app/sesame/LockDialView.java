/*
 * Shows a lock dial whose image and knob track follow an angle animated towards a target on the UI
 * thread. setLock fixes the display offset. animateTo updates the shared target and starts one
 * Runnable that reposts itself, stepping currentAngle each frame. Later animateTo calls only
 * change the target or request a snap, and the running task picks them up. All angle state is
 * guarded by the lock on the view.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class LockDialView extends RelativeLayout {

    private AngleKnobTrackView dial;
    private ImageView rotatingImage;
    /**
     * Added to currentAngle only for the image rotation; the knob track gets the raw angle.
     */
    private double lockOffset;

    private double currentAngle;
    private double targetAngle;
    private double snapAngle;
    /**
     * Set by a snap request and consumed by the next frame, which jumps to snapAngle instead of
     * stepping towards it.
     */
    private boolean snapRequested;

    private Runnable animationTask;

    public LockDialView(Context context) {
        this(context, null);
    }

    public LockDialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapRequested = false;
        lockOffset = 0;

        LayoutInflater.from(context).inflate(R.layout.view_lock_dial, this, true);

        rotatingImage = (ImageView) findViewById(R.id.lk_dial_imageView_gyro);
        dial = (AngleKnobTrackView) findViewById(R.id.lk_dial_knobTrackView);
    }

    public void setLock(double dialAngle) {
        // For example, dialAngle 30 gives an offset of 120, so an animated angle of 10 rotates the
        // image to 130.
        lockOffset = dialAngle + 90;
        dial.setupAngle(dialAngle);
    }

    public final void animateTo(double targetAngle, boolean snap) {
        synchronized (this) {
            if (snap) {
                snapAngle = targetAngle;
            }
            this.targetAngle = targetAngle;
            // The OR keeps an earlier snap that has not been consumed pending when a later call
            // passes false.
            snapRequested = snapRequested | snap;
            // Only one task runs at a time; if one already exists, it reads the new target on its
            // next frame.
            if (this.animationTask == null) {
                animationTask =
                        new Runnable() {
                            @Override
                            public final void run() {
                                synchronized (LockDialView.this) {
                                    double target;

                                    if (snapRequested) {
                                        snapRequested = false;
                                        currentAngle = snapAngle;
                                        // After a snap, animation continues towards targetAngle
                                        // when the two differ, e.g. snap to 0, then step towards
                                        // 90.
                                        if (snapAngle != targetAngle) {
                                            postDelayed(animationTask, 16);
                                        } else {
                                            animationTask = null;
                                        }
                                    } else {
                                        double deltaAngle = targetAngle - currentAngle;
                                        double maxStep = 0;

                                        target = targetAngle;
                                        double sqaureRoot = Math.abs(target - currentAngle);

                                        // Step size grows with distance: under 45 the increment is
                                        // 2, under 90 it is 4, otherwise 8 per 16 ms frame. From 0
                                        // to 100, the first frames move to 8 and 16, then the
                                        // remaining distance of 84 gives steps of 4.
                                        if (sqaureRoot < 45) {
                                            maxStep = 1;
                                        } else if (sqaureRoot < 90) {
                                            maxStep = 2;
                                        } else {
                                            maxStep = 4;
                                        }

                                        double increment = maxStep * 2;
                                        // Within one increment of the target, it lands exactly on
                                        // it and clears animationTask so that the next animateTo
                                        // posts a new task.
                                        if (increment < sqaureRoot) {
                                            currentAngle +=
                                                    Math.copySign(increment, deltaAngle);
                                            postDelayed(animationTask, 16);
                                        } else {
                                            currentAngle = targetAngle;
                                            animationTask = null;
                                        }
                                    }
                                }
                                // Drawing happens after the lock is released, on every frame
                                // including the last.
                                rotatingImage.setRotation((float) (currentAngle + lockOffset));
                                dial.setCurrentDisplacement(currentAngle);
                                dial.invalidate();
                            }
                        };

                post(animationTask);
                return;
            }
        }
    }

}
