/*
 * Draws a circular track arc whose length follows a signed displacement in degrees. The arc is
 * stroked with a sweep gradient that runs between the track colour and the highlight colour, and
 * the whole view is rotated by a separate angle. The constructors read the size and colour
 * attributes and build one stroke Paint. setupAngle and setCurrentDisplacement store the state
 * that onDraw uses. Every onDraw recomputes the circle bounds and the shader from the current size
 * and displacement.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class AngleKnobTrackView extends View {

    /**
     * Subtracted from the smaller content side when sizing the circle; defaults to 40 px when the
     * attribute is absent.
     */
    private int trackDiameter;
    private int trackColor;
    private int highlightColor;

    /**
     * Signed sweep in degrees: positive values draw clockwise from 0 degrees, zero or negative
     * values draw counterclockwise back to 0.
     */
    private double currentDisplacement;

    private boolean dirty = true;
    private PointF center;
    private int trackWidth;
    private RectF bounds;
    private double angle;
    private Paint paint;

    /**
     * Rotates the whole view, not just the arc, by pAngle degrees through View.setRotation.
     */
    public void setupAngle(double pAngle) {
        angle = pAngle;
        setRotation((float) angle);
        dirty = true;
    }

    public AngleKnobTrackView(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public AngleKnobTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public AngleKnobTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // The attributes are read by index: 0 is the diameter, 1 the track colour, 2 the highlight
        // colour and 3 the stroke width. The TypedArray is recycled as soon as they are read.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Styleables.SetAngleKnobTrackView, defStyle, 0);

        trackDiameter = a.getDimensionPixelSize(0, 40);
        trackWidth = a.getDimensionPixelSize(3, 4);
        trackColor = a.getColor(1,
                ColorUtil.resolveColor(getContext(), R.color.set_angle_knob_track));
        highlightColor = a.getColor(2,
                ColorUtil.resolveColor(getContext(), R.color.set_angle_knob_track_accent));
        a.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(trackWidth);
        // Butt caps end the stroke exactly at the start and sweep angles, so the arc does not run
        // past the displacement.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        // In the layout editor preview, a sample rotation of 30 and a half-circle sweep are shown.
        if (isInEditMode()) {
            setupAngle(30d);
            setCurrentDisplacement(180d);
        }
    }

    public void setCurrentDisplacement(double displacement) {
        this.currentDisplacement = displacement;
        dirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Worked example: content 200x100, trackDiameter 40, trackWidth 4 gives 100 - 40 + 4 = 64,
        // so the bounds become (68, 18, 132, 82).
        int circleDiameter = Math.min(contentHeight, contentWidth) - trackDiameter + trackWidth;
        //circleDiameter小于等于0时不绘制轨道，并记录log
        if (circleDiameter <= 0) {
            Logger.error("SetAngleKnobTrackView", "updateRectFs: content width/height is too small to draw outer circle. contentWidth:" + contentWidth + " contentHeight:" + contentHeight + " outerCircleDiameter:" + circleDiameter);
            bounds = null;
        } else {
            bounds = new RectF((contentWidth - circleDiameter) / 2f, (contentHeight - circleDiameter) / 2f,
                    (contentWidth + circleDiameter) / 2f, (contentHeight + circleDiameter) / 2f);
        }

        if (bounds == null) {
            canvas.drawColor(Color.TRANSPARENT);
            return;
        }
        if (bounds != null) {
            center = new PointF(bounds.centerX(), bounds.centerY());

            final int[] colors;
            final float[] positions;

            // Positive example, 90 degrees: the stops are 0, 0.25, 0.25 and 1, so the colour fades
            // from track to highlight over the first quarter and is transparent after it. Stops
            // stay within 0..1 only while the displacement is within -360..360.
            if (currentDisplacement > 0) {
                colors = new int[]{trackColor, highlightColor, Color.TRANSPARENT, Color.TRANSPARENT};
                positions = new float[]{0f, (float) (currentDisplacement / 360f),
                        (float) (currentDisplacement / 360f), 1f};
            } else {
                // Negative example, -90 degrees: the stops are 0, 0.75, 0.75 and 1, so the colour
                // is transparent up to 270 degrees, then runs from highlight to track colour. A
                // displacement of exactly 0 lands here with both middle stops at 1.
                colors = new int[]{Color.TRANSPARENT, Color.TRANSPARENT, highlightColor, trackColor};
                positions = new float[]{0f, (float) ((currentDisplacement + 360) / 360f),
                        (float) ((currentDisplacement + 360) / 360f), 1f};
            }

            // SweepGradient starts at 3 o'clock and runs clockwise, the same convention drawArc
            // uses, so the gradient stops line up with the arc angles.
            final SweepGradient sweepGradient = new SweepGradient(center.x, center.y, colors, positions);

            paint.setShader(sweepGradient);
            dirty = true;
        }

        if (!dirty) {
            // nothing changed; don't redraw
            return;
        }

        if (currentDisplacement > 0) {
            canvas.drawArc(bounds, 0f, (float) currentDisplacement, false, paint);
        } else {
            // For -90 this starts at 270 and sweeps 90 degrees, ending at 0. With 0 the sweep is
            // 0, so nothing visible is drawn.
            canvas.drawArc(bounds, (float) (currentDisplacement + 360f), (float) -currentDisplacement, false, paint);
        }
    }

}
