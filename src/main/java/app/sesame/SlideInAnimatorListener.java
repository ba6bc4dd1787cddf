/*
 * Completes the slide-in started by LockCtrlFragment.onTabClick. Once the panel reaches its open
 * position, it shows the overlay when a device is set, updates the action bar of BaseActivity
 * hosts and refreshes both badge counts. The start, cancel and repeat callbacks do nothing.
 */
package app.sesame;

import android.animation.Animator;
import android.view.View;

final class SlideInAnimatorListener implements Animator.AnimatorListener {
    LockCtrlFragment fragment;

    SlideInAnimatorListener(LockCtrlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator it) {
        // Without a device, the overlay keeps its current visibility.
        if (fragment.sesame != null) {
            fragment.overlayView.setVisibility(View.VISIBLE);
        }

        // The action bar title and progress view change only when the host is a BaseActivity.
        if (fragment.getActivity() instanceof BaseActivity) {
            ((BaseActivity)fragment.getActivity()).setActionBarTitle(2131230895);
            ((BaseActivity)fragment.getActivity()).progressView.setVisibility(View.GONE);
        }
        fragment.updateBadges();
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
