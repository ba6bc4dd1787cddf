/*
 * Lets a card style read and set a card view's background, its padding flags and its shadow
 * padding.
 */
package app.sesame;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The card view as its style sees it.
 */
public final class CardWidget {
    private CardWidget() {
    }

    public interface Delegate {
        void setCardBackground(Drawable drawable);

        Drawable getCardBackground();

        boolean getUseCompatPadding();

        boolean getPreventCornerOverlap();

        void setShadowPadding(int left, int top, int right, int bottom);

        View getCardView();
    }
}
