/*
 * Collapses a view by cutting its layout height from the measured start value in step with the
 * animation's progress, requesting a layout each frame, and sets it GONE on the last frame.
 */
package app.sesame;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shrinks a view from its height to nothing, then hides it.
 */
public final class CollapseAnimation extends Animation {
    private final View view;
    private final int initialHeight;

    public CollapseAnimation(View view) {
        this.view = view;
        // If the view has not been measured yet, this is 0.
        initialHeight = view.getMeasuredHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime == 1) {
            view.setVisibility(View.GONE);
        } else {
            // Example: a height of 200 at time 0.25 gives 200 - 50 = 150.
            view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
