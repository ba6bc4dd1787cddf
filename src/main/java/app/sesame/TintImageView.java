/*
 * Image view that tints itself with a color state list from its styled attribute, re-applying the
 * matching color as a color filter whenever its drawable state changes.
 */
package app.sesame;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TintImageView extends AppCompatImageView {

    /**
     * Null when the attribute is absent or the one-argument constructor was used, which leaves the
     * image untinted until setColorFilter(ColorStateList) is called.
     */
    private ColorStateList tint;

    public TintImageView(Context context) {
        super(context);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.TintImageView, 0, 0);
        tint = a.getColorStateList(0);
        a.recycle();
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.TintImageView, defStyleAttr, 0);
        tint = a.getColorStateList(0);
        a.recycle();
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists are re-applied here; a state with no matching entry yields color 0.
        if (tint != null && tint.isStateful())
            super.setColorFilter(
                    tint.getColorForState(
                            getDrawableState(),
                            0
                    )
            );
    }

    /**
     * Replaces the tint and applies it at once for the current state, even when the list is not
     * stateful; colors must not be null, since getColorForState is called on it.
     */
    public void setColorFilter(ColorStateList colors) {
        tint = colors;
        super.setColorFilter(
                tint.getColorForState(
                        getDrawableState(),
                        0
                )
        );
    }
}
