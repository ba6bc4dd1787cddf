/*
 * Holds a list of entries, each pairing an int array of states with a ValueAnimator, plus a
 * lastEntry slot and the animator now running. The shared listener clears runningAnimator only
 * when that same animator ends, so an older animator finishing late does not clear a newer one.
 */
package app.sesame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;

final class StateAnimatorSet {
    final ArrayList<Entry> stateEntries = new ArrayList<>();
    Entry lastEntry = null;
    ValueAnimator runningAnimator = null;
    final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public final void onAnimationEnd(Animator animator) {
            if (runningAnimator == animator) {
                runningAnimator = null;
            }
        }
    };

    static final class Entry {
        final int[] states;
        final ValueAnimator animator;

        Entry(int[] states, ValueAnimator animator) {
            this.states = states;
            this.animator = animator;
        }
    }
}
