/*
 * Forwards taps on the battery tab to LockCtrlFragment.onTabClick, whose tab_battery id opens the
 * status child.
 */
package app.sesame;

import android.view.View;

final class StatusTabClickListener implements View.OnClickListener {
    private LockCtrlFragment fragment;

    StatusTabClickListener(LockCtrlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        fragment.onTabClick(it.getId());
    }
}
