/*
 * Styles a card using the platform's own view elevation and outline clipping rather than a drawn
 * shadow. The card background is a RoundRectDrawable that holds the color, the corner radius and
 * the max-elevation padding. Every getter here reads back from that drawable instead of from
 * fields. setMaxElevation pushes the value and the card's two padding flags into the drawable and
 * then recomputes the shadow padding through updatePadding. Both flag-change hooks re-apply the
 * current max elevation, so the padding is rebuilt with the new flag values.
 */
package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import app.sesame.CardStyle;
import app.sesame.CardWidget;

public class ElevationCardStyle implements CardStyle.Impl {
    @Override
    public void initStatic() {
    }

    @Override
    public void initialize(CardWidget.Delegate cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        // The drawable must be installed first, because setMaxElevation and every getter cast
        // getCardBackground to RoundRectDrawable.
        cardView.setCardBackground(new RoundRectDrawable(backgroundColor, radius));
        View view = cardView.getCardView();
        // Clipping to the outline keeps child content inside the rounded corners that the
        // background drawable defines.
        view.setClipToOutline(true);
        view.setElevation(elevation);
        this.setMaxElevation(cardView, maxElevation);
    }

    @Override
    public void setRadius(CardWidget.Delegate cardView, float radius) {
        this.getShapeDrawable(cardView).setRadius(radius);
    }

    @Override
    public void setElevation(CardWidget.Delegate cardView, float elevation) {
        cardView.getCardView().setElevation(elevation);
    }

    @Override
    public void setMaxElevation(CardWidget.Delegate cardView, float maxElevation) {
        // The drawable keeps the max elevation as its padding, which is what getMaxElevation later
        // reads back.
        this.getShapeDrawable(cardView).setPadding(maxElevation, cardView.getUseCompatPadding(), cardView.getPreventCornerOverlap());
        this.updatePadding(cardView);
    }

    public float getMaxElevation(CardWidget.Delegate cardView) {
        return this.getShapeDrawable(cardView).getPadding();
    }

    @Override
    public float getMinWidth(CardWidget.Delegate cardView) {
        // A card must be at least two radii wide so both rounded corners fit; a radius of 8 gives
        // a minimum of 16.
        return this.getRadius(cardView) * 2f;
    }

    @Override
    public float getMinHeight(CardWidget.Delegate cardView) {
        return this.getRadius(cardView) * 2f;
    }

    public float getRadius(CardWidget.Delegate cardView) {
        return this.getShapeDrawable(cardView).getRadius();
    }

    @Override
    public void updatePadding(CardWidget.Delegate cardView) {
        // Without compat padding no room is reserved for a shadow, so all four sides are set to
        // zero.
        if(!cardView.getUseCompatPadding()) {
            cardView.setShadowPadding(0, 0, 0, 0);
            return;
        }

        float elevation = this.getMaxElevation(cardView);
        float radius = this.getRadius(cardView);
        // Rounding up with ceil keeps a fractional shadow size from being cut short, so 4.2
        // becomes 5; the same value is used for left and right.
        int horizontalPadding = ((int)Math.ceil(RoundRectDrawableWithShadow.calculateHorizontalPadding(elevation, radius, cardView.getPreventCornerOverlap())));
        int verticalPadding = ((int)Math.ceil(RoundRectDrawableWithShadow.calculateVerticalPadding(elevation, radius, cardView.getPreventCornerOverlap())));
        cardView.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    @Override
    public void onCompatPaddingChanged(CardWidget.Delegate cardView) {
        this.setMaxElevation(cardView, this.getMaxElevation(cardView));
    }

    @Override
    public void onPreventCornerOverlapChanged(CardWidget.Delegate cardView) {
        this.setMaxElevation(cardView, this.getMaxElevation(cardView));
    }

    @Override
    public void setBackgroundColor(CardWidget.Delegate cardView, ColorStateList color) {
        this.getShapeDrawable(cardView).setColor(color);
    }

    /**
     * This cast holds only while the background is the drawable set in initialize; any other
     * background throws ClassCastException.
     */
    private RoundRectDrawable getShapeDrawable(CardWidget.Delegate cardView) {
        return (RoundRectDrawable) cardView.getCardBackground();
    }
}
