/*
 * An ImageButton that keeps the visibility last set through it in the public visibility field.
 */
package app.sesame;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class VisibilityImageButton extends ImageButton {

   public int visibility;

   public VisibilityImageButton(final Context context) {
      this(context, null);
   }

   public VisibilityImageButton(final Context context, final AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public VisibilityImageButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      // Seeds the field from the visibility applied during construction, for example from XML
      // attributes.
      this.visibility = this.getVisibility();
   }

   @Override
   public void setVisibility(final int visibility) {
      super.setVisibility(visibility);
      this.visibility = visibility;
   }

   /**
    * Changes the visible state but updates the recorded value only when force is true; hiding a
    * VISIBLE button with force false leaves the field at VISIBLE.
    */
   final void setVisibilityInternal(final int visibility, boolean force) {
      super.setVisibility(visibility);
      if (force) {
         this.visibility = visibility;
      }
   }
}
