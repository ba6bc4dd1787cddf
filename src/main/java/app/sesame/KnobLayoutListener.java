/*
 * Runs once after the first layout, removing itself, then pushes the panel down by its height
 * minus the tab layout's height; for example, 900 and 150 give a translationY of 750.
 */
package app.sesame;

import android.view.ViewTreeObserver;

final class KnobLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private LockCtrlFragment fragment;

    KnobLayoutListener(LockCtrlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onGlobalLayout() {
        this.fragment.panelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.fragment.panelView.setTranslationY(this.fragment.panelView.getHeight() - this.fragment.controlPanel.getHeight());
    }
}
