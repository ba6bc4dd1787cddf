/*
 * Adapts a ViewGroup's overlay to ViewOverlayHost, forwarding add and remove straight to the
 * ViewGroupOverlay taken once in the constructor.
 */
package app.sesame;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

class ViewGroupOverlayWrapper implements ViewOverlayHost {
    private final ViewGroupOverlay overlay;

    ViewGroupOverlayWrapper(ViewGroup group) {
        overlay = group.getOverlay();
    }

    @Override
    public void add(View drawable) {
        overlay.add(drawable);
    }

    @Override
    public void remove(View drawable) {
        overlay.remove(drawable);
    }
}
