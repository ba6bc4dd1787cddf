/*
 * Fills an anti-aliased oval inscribed in the drawable's current bounds, with alpha and color
 * filter applied through one shared paint.
 */
package app.sesame;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws an oval filling its bounds.
 */
class OvalDrawable extends Drawable {
    final Rect bounds = new Rect();
    private final RectF oval = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas) {
        // The bounds and oval objects are reused on every draw, so drawing allocates nothing; both
        // are refreshed from the current bounds first.
        copyBounds(this.bounds);
        this.oval.set(this.bounds);
        canvas.drawOval(this.oval, this.paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and filter changes go straight into the paint and then invalidate, so the next
        // draw picks them up.
        this.paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the oval are always transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
