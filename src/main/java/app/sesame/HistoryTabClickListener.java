/*
 * Forwards taps on the history tab to LockCtrlFragment.onTabClick, passing the tapped view's id.
 */
package app.sesame;

import android.view.View;

final class HistoryTabClickListener implements View.OnClickListener {
    private LockCtrlFragment fragment;

    HistoryTabClickListener(LockCtrlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        fragment.onTabClick(it.getId());
    }
}
