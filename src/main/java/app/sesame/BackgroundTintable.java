/*
 * Declares a get and set pair for a background tint color list and a Porter-Duff tint blend mode.
 */
package app.sesame;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface BackgroundTintable {
    ColorStateList getSupportBackgroundTintList();
    PorterDuff.Mode getSupportBackgroundTintMode();
    void setSupportBackgroundTintList(ColorStateList tint);
    void setSupportBackgroundTintMode(PorterDuff.Mode tintMode);
}
