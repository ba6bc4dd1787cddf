/*
 * Gives the drawable an oval outline that fills its current bounds.
 */
package app.sesame;

import android.graphics.Outline;

class OvalOutlineProvider extends OvalDrawable {
    @Override
    public void getOutline(Outline outline) {
        copyBounds(bounds);
        outline.setOval(bounds);
    }
}
