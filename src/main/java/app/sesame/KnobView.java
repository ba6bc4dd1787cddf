/*
 * Rotary knob view that turns a pointer image and updates an angle track toward a requested angle,
 * using a Runnable that reposts itself on the view's message queue. rotateTo first schedules an
 * immediate full-turn jump when a displacement crosses an end of the track, then schedules a
 * smooth move. scheduleAngle records angles under the view's lock and posts the Runnable only if
 * none is pending. Each run moves the angle, redraws, and reposts after 16 ms until the requested
 * angle is reached. setupTrack sets the offset and limit that later rotations use.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class KnobView extends RelativeLayout {
    private ImageView pointerImage;
    public AngleKnobTrackView trackView;

    /**
     * Track end set by setupTrack. Zero turns off the wrap handling in rotateTo, and its sign
     * picks which pair of checks applies.
     */
    private double trackLimit;
    /**
     * Displacement plus 90 degrees, added to the current angle only when rotating the pointer
     * image.
     */
    private double angleOffset;

    public boolean animating;
    /** Set once the track has been drawn for the current device. */
    public boolean trackReady;
    /**
     * Non-null while an animation Runnable is posted; it is set and cleared under the lock, so at
     * most one chain runs at a time.
     */
    private Runnable pendingUpdate;
    /**
     * Set by a quick request, so the next run jumps straight to targetAngle instead of stepping.
     */
    private boolean hasPendingTarget;
    private double targetAngle;
    /**
     * Angle the animation steps toward; currentAngle is the angle last drawn.
     */
    private double requestedAngle;
    private double currentAngle;

    public KnobView(Context context) {
        this(context, null);
    }

    public KnobView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hasPendingTarget = false;
        animating = false;
        targetAngle = 0;
        angleOffset = currentAngle = requestedAngle = 0;

        LayoutInflater.from(context).inflate(R.layout.initiator_knob, this, true);
        pointerImage = (ImageView) findViewById(R.id.image);
        trackView = (AngleKnobTrackView) findViewById(R.id.track);
    }

    public void setupTrack(double displacement, double limit) {
        // The track gets the raw displacement, while the pointer image also gets the extra 90
        // degrees.
        angleOffset = displacement + 90;
        trackLimit = limit;
        trackView.setupAngle(displacement);
    }

    public final void scheduleAngle(double angle, boolean quickly) {
        synchronized(this) {
            if (quickly) {
                targetAngle = angle;
            }

            requestedAngle = angle;
            // OR-ed in so a smooth request that arrives before the next run does not cancel a
            // pending jump; the jump still lands on targetAngle, and stepping then continues
            // toward the newest requestedAngle.
            hasPendingTarget |= quickly;

            if (pendingUpdate == null) {
                KnobView knob = this;
                pendingUpdate = new Runnable() {
                    @Override
                    public final void run() {
                        synchronized(knob) {
                            if (hasPendingTarget) {
                                hasPendingTarget = false;
                                // Example: a jump to 710 followed by a request of 712 lands on 710
                                // at once, and the next run closes the last 2 degrees in one step.
                                currentAngle = targetAngle;
                                if (targetAngle != requestedAngle) {
                                    postDelayed(pendingUpdate, 16);
                                } else {
                                    pendingUpdate = null;
                                }
                            } else {
                                // Step towards the requested angle, faster the further away it is
                                double diff = requestedAngle - currentAngle;
                                double diffAbs = Math.abs(requestedAngle - currentAngle);
                                // Step size grows with distance. Because the chosen value is
                                // doubled, the angle moves 2 degrees per run when under 45 away, 4
                                // when under 90, and 8 otherwise. Example: from 0 toward 30 it
                                // moves 2 per run and reaches 30 on the 15th run, about 14 × 16 ms
                                // after the first.
                                double incrDegrees = 4.0;

                                if (diffAbs < 45.0) {
                                    incrDegrees = 1.0;
                                } else if (diffAbs < 90.0) {
                                    incrDegrees = 2.0;
                                }
                                double incrRadians = incrDegrees * 2;
                                // When the remaining distance is at most one step, the angle snaps
                                // to the request and pendingUpdate is cleared, which ends the
                                // chain.
                                if (incrRadians < diffAbs) {
                                    currentAngle += Math.copySign(incrRadians, diff);
                                    postDelayed(pendingUpdate, 16);
                                } else {
                                    currentAngle = requestedAngle;
                                    pendingUpdate = null;
                                }
                            }
                        }

                        // Every run, the last one included, rotates the pointer by the offset and
                        // redraws the track at the new angle.
                        pointerImage.setRotation((float) (currentAngle + angleOffset));
                        trackView.setCurrentDisplacement(currentAngle);
                        trackView.invalidate();
                    }
                };
                post(pendingUpdate);
            }
        }

    }

    /**
     * Example with trackLimit 300: a requestedAngle of -10 and a new displacement of 320 mean the
     * value crossed the lower end. The current angle first jumps by +360 to 350 and then eases 30
     * degrees to 320.
     */
    public final void rotateTo(double displacement) {
        // Crossing an end of the track jumps the current angle by a full turn
        if (trackLimit != 0.0) {
            if (trackLimit > 0.0) {
                if (displacement > trackLimit && requestedAngle < 0.0) {
                    scheduleAngle(currentAngle + 360, true);
                } else if (displacement < 0.0 && requestedAngle > trackLimit) {
                    scheduleAngle(currentAngle - 360, true);
                }
            } else if (displacement < trackLimit && requestedAngle > 0.0) {
                scheduleAngle(currentAngle - 360, true);
            } else if (displacement > 0.0 && requestedAngle < trackLimit) {
                scheduleAngle(currentAngle + 360, true);
            }
        }

        scheduleAngle(displacement, false);
    }
}
