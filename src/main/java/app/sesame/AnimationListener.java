/*
 * Receives the animated view when an animation starts, ends or is cancelled.
 */
package app.sesame;

import android.view.View;

public interface AnimationListener {

   void onAnimationCancel(View view);

   void onAnimationEnd(View view);

   void onAnimationStart(View view);
}
