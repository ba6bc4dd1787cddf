/*
 * Adds nested-scroll start, stop, dispatch and acceptance callbacks, taking the views, axes and
 * scroll type involved, to NestedScrollBase.
 */
package app.sesame;

import android.view.View;

public interface NestedScrollCallbacks extends NestedScrollBase {
  void startScroll(int axes, int type);

  void stopScroll(View child, int type);

  void dispatchScroll(View target, int dxConsumed, int dyConsumed, int[] consumed, int type);

  void onScrollAccepted(View target, int axes);

  boolean onScrollStarted(View child, int axes, int nestedType);
}
