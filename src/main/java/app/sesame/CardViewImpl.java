/*
 * initStatic installs a round-rect helper that draws card backgrounds with Canvas.drawRoundRect,
 * using the same corner radius for the x and y axes.
 */
package app.sesame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.PublicCardViewBaseImpl;

public class CardViewImpl extends PublicCardViewBaseImpl
{
    @Override
    public void initStatic() {
        PublicCardViewBaseImpl.setRoundRectHelper(new PublicCardViewBaseImpl.RoundRectHelper() {
            @Override
            public void drawRoundRect(final Canvas canvas, final RectF rectF, final float n, final Paint paint) {
                canvas.drawRoundRect(rectF, n, n, paint);
            }
        });
    }
}
