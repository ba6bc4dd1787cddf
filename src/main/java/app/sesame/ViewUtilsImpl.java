/*
 * View helpers for transitions. They scale alpha against a saved non-transition alpha kept in a
 * view tag and build matrices that map between a view's local coordinates and its outermost parent
 * view. They also wrap the window token and set layout bounds directly.
 */
package app.sesame;

import co.elvotor.sesame.R;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

class ViewUtilsImpl implements ViewUtilsApi {
  public BinderToken wrapWindowToken(View paramView) {
    return new BinderHandle(paramView.getWindowToken());
  }
  
  /**
   * With a saved alpha, the transition alpha multiplies it: a saved 0.8 and a transition 0.5 set
   * an alpha of 0.4.
   */
  public void setTransitionAlpha(View paramView, float paramFloat) {
    Float float_ = (Float)paramView.getTag(R.id.save_non_transition_alpha);
    if (float_ != null) {
       paramView.setAlpha( paramFloat * float_ );
    } else {
       paramView.setAlpha(paramFloat);
    }
  }
  
  /**
   * Undoes that scaling: an alpha of 0.4 over a saved 0.8 reads back as 0.5.
   */
  public float getTransitionAlpha(View paramView) {
    Float float_ = (Float)paramView.getTag(R.id.save_non_transition_alpha);
    if (float_ != null) {
       return paramView.getAlpha() / float_.floatValue();
    } else {
       return paramView.getAlpha();
    }
  }
  
  /**
   * Stores the alpha only when no value is saved yet, so repeated calls keep the first one.
   */
  public void saveNonTransitionAlpha(View paramView) {
    if (paramView.getTag(R.id.save_non_transition_alpha) == null)
       paramView.setTag(R.id.save_non_transition_alpha, paramView.getAlpha()); 
  }
  
  /**
   * The tag is cleared only while the view is VISIBLE (0); otherwise the saved alpha stays.
   */
  public void clearNonTransitionAlpha(View paramView) {
    if (paramView.getVisibility() == 0)
       paramView.setTag(R.id.save_non_transition_alpha, null); 
  }
  
  /**
   * Recurses to the outermost parent view first, so each parent's scroll, then this view's left
   * and top offset and its own transform, are pre-applied in turn. The result maps view-local
   * points into that parent's space.
   */
  public void preTransformMatrix(View paramView, Matrix paramMatrix) {
    ViewParent viewParent = paramView.getParent();
    if (viewParent instanceof View) {
      View view = (View)viewParent;
      preTransformMatrix(view, paramMatrix);
      paramMatrix.preTranslate(-view.getScrollX(), -view.getScrollY());
    } 
    paramMatrix.preTranslate(paramView.getLeft(), paramView.getTop());
    Matrix matrix = paramView.getMatrix();
    if (!matrix.isIdentity())
       paramMatrix.preConcat(matrix); 
  }
  
  /**
   * Inverse of preTransformMatrix, built with post operations; a view matrix that cannot be
   * inverted is skipped.
   */
  public void postTransformMatrix(View paramView, Matrix paramMatrix) {
    ViewParent viewParent = paramView.getParent();
    if (viewParent instanceof View) {
      View view = (View)viewParent;
      postTransformMatrix(view, paramMatrix);
      paramMatrix.postTranslate(view.getScrollX(), view.getScrollY());
    } 
    paramMatrix.postTranslate(-paramView.getLeft(), -paramView.getTop());
    Matrix matrix = paramView.getMatrix();
    if (!matrix.isIdentity()) {
      Matrix matrix1 = new Matrix();
      if (matrix.invert(matrix1))
         paramMatrix.postConcat(matrix1); 
    } 
  }
  
  /**
   * Sets each edge directly, without a layout pass.
   */
  public void setLayoutBounds(View paramView, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
     paramView.setLeft(paramInt1);
     paramView.setTop(paramInt2);
     paramView.setRight(paramInt3);
     paramView.setBottom(paramInt4);
  }
}
