/*
 * Declares the operations a card's drawing strategy performs. Each of them works on a
 * CardWidget.Delegate, which holds the view, background and padding that the strategy reads and
 * changes.
 */
package app.sesame;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * How a card draws its background, corners and shadow.
 */
public final class CardStyle {
    private CardStyle() {
    }

    public interface Impl {
        /**
         * Set-up shared by all cards, apart from initialize, which prepares one card with its
         * background color, corner radius, elevation and maximum elevation.
         */
        void initStatic();

        void initialize(CardWidget.Delegate cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation);

        void setRadius(CardWidget.Delegate cardView, float radius);

        void setElevation(CardWidget.Delegate cardView, float elevation);

        void setMaxElevation(CardWidget.Delegate cardView, float maxElevation);

        float getMinWidth(CardWidget.Delegate cardView);

        float getMinHeight(CardWidget.Delegate cardView);

        void updatePadding(CardWidget.Delegate cardView);

        void onCompatPaddingChanged(CardWidget.Delegate cardView);

        void onPreventCornerOverlapChanged(CardWidget.Delegate cardView);

        void setBackgroundColor(CardWidget.Delegate cardView, ColorStateList color);
    }
}
