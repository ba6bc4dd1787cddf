package android.support.v7.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Public shim over cardview-v7's package-private CardViewBaseImpl and the round-rect helper of
 * RoundRectDrawableWithShadow, for the card code outside this package.
 */
public class PublicCardViewBaseImpl extends CardViewBaseImpl {
    public interface RoundRectHelper {
        void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint);
    }

    public static void setRoundRectHelper(RoundRectHelper helper) {
        RoundRectDrawableWithShadow.sRoundRectHelper = helper::drawRoundRect;
    }
}
