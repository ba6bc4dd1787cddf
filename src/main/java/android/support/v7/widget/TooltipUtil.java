/*
 * Sets a view's tooltip text, using the platform method from API level 26 and TooltipCompatHandler
 * on older releases.
 */
package android.support.v7.widget;

import android.os.Build;
import android.view.View;

public class TooltipUtil {
    public static void setTooltip(View view, CharSequence tooltipText) {
        if (Build.VERSION.SDK_INT >= 26) {
            view.setTooltipText(tooltipText);
        } else {
            TooltipCompatHandler.setTooltipText(view, tooltipText);
        }
    }
}
